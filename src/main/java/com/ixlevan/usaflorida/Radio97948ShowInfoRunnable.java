/*
 * Shows dialog 2 for an AudioItem with no fetched metadata. It closes dialog 3 and calls
 * clearPendingTrackInfo and refreshTrackInfoView, then fills the title and description from the
 * item with the other fields empty. It calls prepareTrackInfoFields before setting
 * showingTrackInfo.
 */
package com.ixlevan.usaflorida;

final class Radio97948ShowInfoRunnable implements Runnable
{

   Radio97948ShowInfoRunnable(final Radio97948 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.clearPendingTrackInfo();
      radio.refreshTrackInfoView();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.prepareTrackInfoFields();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }

   final Radio97948 radio;
   final AudioItem item;
}
