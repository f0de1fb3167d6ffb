package com.ixlevan.usaflorida;

final class Radio97938TrackInfoCallback implements TrackInfoCallback {
   final Radio97938 radio;
   final AudioItem item;
   Radio97938TrackInfoCallback(Radio97938 r, AudioItem i) {
      radio = r;
      item = i;
      }
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {

      // 3 is the wait dialog
      radio.removeDialog(3);
      // Runs before the fields are filled, so a pending request is stopped before the dialog is
      // shown.
      radio.pendingTask = null;
      radio.pendingTrackItem = null;
      radio.trackInfoTitle = item.title;
      if (trackInfo != null) {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      } else {
         // something went wrong getting track info so just use default/empty values
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      // Shoutcast is always cleared, whether or not track info arrived.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // All fields are assigned first, so the dialog shows only this item's values.
      radio.showingTrackInfo = true;
      // 2 is the track info dialog
      radio.showDialog(2);
   }
}
