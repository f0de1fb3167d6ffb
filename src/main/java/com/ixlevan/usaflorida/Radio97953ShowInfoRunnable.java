/*
 * Shows the info dialog for an item without looking up track details: dialog 3 is removed, the
 * radio's timer is cancelled, and the shared fields take the item's own title and description.
 */
package com.ixlevan.usaflorida;

final class Radio97953ShowInfoRunnable implements Runnable {
   final Radio97953 radio;
   final AudioItem item;

   Radio97953ShowInfoRunnable(Radio97953 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.cancelTimer();
      this.radio.startUpdateHandler();
      this.radio.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are blanked so values left from an earlier item do not
      // reach dialog 2.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.stopTrackInfo();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
