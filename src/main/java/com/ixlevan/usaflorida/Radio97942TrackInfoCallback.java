/*
 * Runs with the result of a TrackInfo lookup. It closes dialog 3, sets infoTask and pendingTrack
 * to null, fills the owner's track info fields from the item and the result, and shows dialog 2
 * with showingTrackInfo set.
 */
package com.ixlevan.usaflorida;

final class Radio97942TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio97942 owner;
  final AudioItem item;

  Radio97942TrackInfoCallback(Radio97942 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.pendingTrack = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings, and the dialog is still shown
    // with the item's title and description.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
