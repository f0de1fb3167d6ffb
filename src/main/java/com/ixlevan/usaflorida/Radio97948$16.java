package com.ixlevan.usaflorida;

final class Radio97948$16 implements TrackInfoCallback
{

   Radio97948$16(final Radio97948 t, final AudioItem _item)
   {
      radio = t;
      item = _item;
   }


   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      radio.clearPendingTrackInfo();

      radio.trackTitle = item.title;
      // Without trackInfo, artist, album and year are blanked, so values from a previous track do
      // not remain.
      if(trackInfo != null)
      {
         radio.trackArtist = trackInfo.artist;
         radio.trackAlbum = trackInfo.album;
         radio.trackYear = trackInfo.year;
      }
      else
      {
         radio.trackArtist = "";
         radio.trackAlbum = "";
         radio.trackYear = "";
      }

      radio.trackShoutcast = "";
      radio.trackDescription = item.description;
      // All fields are set before prepareTrackInfoFields and showDialog, so the dialog is built
      // from this item.
      radio.prepareTrackInfoFields();
      radio.showingTrackInfo = true;
      radio.refreshTrackInfoView();

      radio.showDialog(2);
   }

   final Radio97948 radio;
   final AudioItem item;
}
