package com.ixlevan.usaflorida;

/**
 * Passes parsed track info to the owner together with the item this listener was created for.
 */
final class Radio97943StreamInfoListener implements StreamInfoTask.DataListener
{
  final Radio97943 owner;
  final AudioItem item;
  
  Radio97943StreamInfoListener(Radio97943 owner, AudioItem item)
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
    // Only the codes -3 and -1 store the URL. Any other value leaves lastBadUrl unchanged.
    switch (code)
    {
      case -3:
      case -1:
        this.owner.lastBadUrl = url;
    }
  }
}
