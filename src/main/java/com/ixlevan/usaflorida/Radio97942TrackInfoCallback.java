package com.ixlevan.usaflorida;

final class Radio97942TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio97942 this$0;
  final AudioItem val$item;

  Radio97942TrackInfoCallback(Radio97942 paramRadio97942, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio97942;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. Null info leaves artist, album and year as
    // empty strings, not null, and the shoutcast field is always cleared.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingTrack = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
