/*
 * Handles a completed TrackInfo lookup. It closes dialog 3, sets pendingTask and pendingTrackItem
 * to null, writes the track info fields from the item and the result, and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.ixlevan.usaflorida;

final class Radio97943TrackInfoCallback implements TrackInfoCallback
{
  final Radio97943 owner;
  final AudioItem item;
  
  Radio97943TrackInfoCallback(Radio97943 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.pendingTrackItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Artist, album and year are blanked first and overwritten only when info is non-null, so a
    // null result shows empty values.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
