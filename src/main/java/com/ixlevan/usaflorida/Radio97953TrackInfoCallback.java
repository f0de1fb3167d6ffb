/*
 * Finishes one item's track info lookup: dialog 3 is removed, the radio's metadataTask and
 * trackInfoItem are cleared, and the shared trackInfo fields are filled from the item and the
 * result before showingTrackInfo is set and dialog 2 is shown.
 */
package com.ixlevan.usaflorida;

final class Radio97953TrackInfoCallback implements TrackInfoCallback {
   final Radio97953 radio;
   final AudioItem item;

   Radio97953TrackInfoCallback(Radio97953 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.metadataTask = null;
      this.radio.trackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year; title and description always come from the
      // item, and shoutcast is blank either way.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
