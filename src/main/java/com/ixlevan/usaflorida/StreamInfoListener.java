package com.ixlevan.usaflorida;

final class StreamInfoListener implements StreamInfoTask.DataListener {
  final Radio97923 owner;
  final AudioItem item;

  StreamInfoListener(Radio97923 activity, AudioItem nowPlaying) {
    owner = activity;
    item  = nowPlaying;
  }

  @Override
  public final void onInfo(TrackInfo2 trackInfo2) {
    owner.showTrackInfo(item, trackInfo2);
  }

  @Override
  public final void onFailure(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned html. Other failures are ignored.
    if (errorCode == -3 || errorCode == -1) {
      owner.lastBadHtml = html;
    }
  }
}
