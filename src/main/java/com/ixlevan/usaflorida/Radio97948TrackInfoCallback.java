/*
 * Handles a finished TrackInfo lookup. It closes dialog 3 and sets infoTask and pendingItem to
 * null. It copies the title and description from the item and artist, album and year from the
 * result, then shows dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97948TrackInfoCallback implements TrackInfoCallback
{

   Radio97948TrackInfoCallback(final Radio97948 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }


   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      radio.infoTask = null;
      radio.pendingItem = null;

      radio.trackInfoTitle = item.title;
      // A null trackInfo gives empty artist, album and year, so the dialog still opens with the
      // item's title and description.
      if(trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // All fields are set before showDialog, so the dialog is built from this item.
      radio.showingTrackInfo = true;

      radio.showDialog(2);
   }

   final Radio97948 radio;
   final AudioItem item;
}
