/*
 * Shows dialog 2 for an AudioItem with no fetched metadata. It closes dialog 3 and calls
 * access$5200 and access$5400, then sets the title and description from the item with the other
 * fields empty. It calls access$5000 before setting showingTrackInfo.
 */
package com.ixlevan.usaflorida;

final class Radio97943ShowInfoRunnable implements Runnable
{
  final Radio97943 owner;
  final AudioItem item;
  
  Radio97943ShowInfoRunnable(Radio97943 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio97943.access$5200(this.owner);
    Radio97943.access$5400(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio97943.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
