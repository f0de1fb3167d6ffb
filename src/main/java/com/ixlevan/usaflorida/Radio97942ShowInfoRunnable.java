package com.ixlevan.usaflorida;

final class Radio97942ShowInfoRunnable
  implements Runnable
{
  final Radio97942 this$0;
  final AudioItem val$item;

  Radio97942ShowInfoRunnable(Radio97942 paramRadio97942, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio97942;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows the item's own title and description only. updateTrackInfo runs right after
    // clearTrackInfo, before the fields below are set.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.updateTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.setFormattedTrackInfo();
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
