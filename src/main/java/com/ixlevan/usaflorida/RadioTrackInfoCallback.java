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
        // Title and description always come from the item. A null trackInfo blanks artist, album
        // and year rather than leaving the old values.
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackTitle = item.title;
        if(trackInfo != null) {
        	radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else {
        	radio.trackArtist = "";
        	radio.trackAlbum = "";
        	radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoViews();
        // The views are refreshed only after every field is set, and dialog 2 is shown last.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoView();
        radio.showDialog(2);            
    }
}
