package com.ixlevan.usaflorida;

final class Radio97942StreamInfoListener
  implements StreamInfoTask.DataListener
{
  final Radio97942 owner;
  final AudioItem item;

  Radio97942StreamInfoListener(Radio97942 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the stream URL in lastBadUrl; other warnings are dropped.
    if ((code == -3) || (code == -1))
      this.owner.lastBadUrl = url;
  }
}
