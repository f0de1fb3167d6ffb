package com.ixlevan.usaflorida;

final class StreamInfoListener implements StreamInfoTask.DataListener {
  final AndromoActivity owner;
  final AudioItem item;

  StreamInfoListener(AndromoActivity activity, AudioItem track) {
    owner = activity;
    item  = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo2) {
    owner.showTrackInfo(item, trackInfo2);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Only error codes -3 and -1 keep the stream URL. Other failures are ignored.
    if (errorCode == -3 || errorCode == -1) {
      owner.lastBadUrl = url;
    }
  }
}
