/*
 * Copies a TrackInfo lookup result for one item into Radio97925's track-info fields and opens
 * dialog 2, after removing dialog 3 and clearing currentTask and pendingTrack.
 */
package com.ixlevan.usaflorida;

final class Radio97925TrackInfoCallback implements TrackInfoCallback {
    final Radio97925 radio;
    final AudioItem item;

    Radio97925TrackInfoCallback(final Radio97925 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.currentTask = null;
        this.radio.pendingTrack = null;
        radio.trackInfoTitle = this.item.title;
        // A null trackInfo sets artist, album and year to empty strings, so no value from an
        // earlier lookup stays in them; title and description always come from the item.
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
        radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
