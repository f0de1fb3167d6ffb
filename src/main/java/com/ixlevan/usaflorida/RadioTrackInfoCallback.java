/*
 * Callback that copies a TrackInfo result for one AudioItem into the fields of radio and shows
 * dialog 2 in place of dialog 3.
 */
package com.ixlevan.usaflorida;

final class RadioTrackInfoCallback implements TrackInfoCallback {
    // members
    final Radio97944 radio;
    final AudioItem item;
    
    RadioTrackInfoCallback(Radio97944 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // Clearing activeTask and pendingItem marks the lookup as finished before the dialog
        // opens.
        radio.activeTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty and the
        // title and description taken from the item.
        if(trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is set before dialog 2 is shown, last.
        radio.showingTrackInfo = true;
        radio.showDialog(2);            
    }
}
