package com.ixlevan.usaflorida;

final class Radio97924TrackInfoCallback implements TrackInfoCallback {

    final Radio97924 radio;
    final AudioItem item;
    
    Radio97924TrackInfoCallback(Radio97924 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Removes dialog 3 and clears the pending lookup before dialog 2 is shown. A null trackInfo
     * gives empty artist, album and year, so only the title and description appear.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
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
