/*
 * Runnable that stops the pending track info request and swaps the wait dialog for the track info
 * dialog, filled only from the audio item's title and description.
 */
package com.ixlevan.usaflorida;

final class Radio97938ShowInfoRunnable implements Runnable {
   final Radio97938 radio;
   final AudioItem item;
   Radio97938ShowInfoRunnable(Radio97938 r, AudioItem i) {
         radio = r;
         item = i;
        }
   @Override
   public final void run() {
         // 3 is the wait dialog
         radio.removeDialog(3);
         radio.stopTrackInfoRequest();
         radio.prepareTrackInfoDialog();
         radio.trackInfoTitle = item.title;
         // Blank fields overwrite values left from an earlier track.
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
         radio.trackInfoShoutcast = "";
         radio.trackInfoDescription = item.description;
         radio.applyTrackInfo();
         radio.showingTrackInfo = true;
         // 2 is the track info dialog
         radio.showDialog(2);
      }
}
