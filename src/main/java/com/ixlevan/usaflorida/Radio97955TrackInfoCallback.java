/*
 * Callback that, once track info arrives, removes dialog 3, clears the radio's pending infoTask
 * and selectedItem, fills the track info fields from the item and the result, and shows dialog 2.
 */
package com.ixlevan.usaflorida;

/**
 * Fills in and shows the track info dialog once the track info is available.
 */
final class Radio97955TrackInfoCallback implements TrackInfoCallback {
    final Radio97955 radio;
    final AudioItem item;

    Radio97955TrackInfoCallback(Radio97955 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.selectedItem = null;

        radio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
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
