/*
 * Opens dialog 2 for an AudioItem using only its title and description. It closes dialog 3 and
 * calls clearTrackInfo and updateTrackInfo, then blanks artist, album, year and shoutcast. It
 * calls setFormattedTrackInfo after these writes and sets trackInfoShowing last, just before
 * showDialog.
 */
package com.ixlevan.usaflorida;

final class Radio97942ShowInfoRunnable
  implements Runnable
{
  final Radio97942 owner;
  final AudioItem item;

  Radio97942ShowInfoRunnable(Radio97942 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.updateTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.setFormattedTrackInfo();
    this.owner.trackInfoShowing = true;
    this.owner.showDialog(2);
  }
}
