/*
 * Finishes one item's track info lookup: dialog 3 is removed, infoTask and trackInfoItem are
 * cleared, and the track fields are filled from the item and the result before dialog 2 is shown.
 */
package com.ixlevan.usaflorida;

final class Radio97960TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackTitle = item.title;
        // A null result blanks artist, album and year; shoutcast is blank in either case.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // showingTrackInfo is set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }


    final Radio97960 radio;
    final AudioItem item;

    Radio97960TrackInfoCallback(Radio97960 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
