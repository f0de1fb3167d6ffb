/*
 * Copies a TrackInfo lookup result for one item into Radio97926's track-info fields, clears
 * infoTask and trackInfoItem, and opens dialog 2 after removing dialog 3.
 */
package com.ixlevan.usaflorida;

final class Radio97926TrackInfoCallback implements TrackInfoCallback {
	final Radio97926 radio;   
	final AudioItem item;

	Radio97926TrackInfoCallback(Radio97926 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
	   radio.removeDialog(3);
       radio.infoTask = null;
       radio.trackInfoItem = null;
       radio.trackInfoTitle = item.title;
       // On a null trackinfo, artist, album and year are set to empty strings instead of keeping
       // another track's values; title and description always come from the item.
       if(trackinfo != null)
       {
           radio.trackInfoArtist = trackinfo.artist;
           radio.trackInfoAlbum = trackinfo.album;
           radio.trackInfoYear = trackinfo.year;
       } else
       {
           radio.trackInfoArtist = "";
           radio.trackInfoAlbum = "";
           radio.trackInfoYear = "";
       }
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       radio.showingTrackInfo = true;
       radio.showDialog(2);
   }
 }
