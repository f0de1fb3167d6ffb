/*
 * Runs when a TrackInfo lookup for an AudioItem ends. It closes dialog 3 and sets trackInfoTask
 * and pendingTrackItem to null. It then writes the trackInfo fields, using empty artist, album and
 * year when the result is null, and shows dialog 2 with showingTrackInfo set.
 */
package com.ixlevan.usaflorida;

final class Radio97931TrackInfoCallback implements TrackInfoCallback {
    final Radio97931 radio;
    final AudioItem item;

    Radio97931TrackInfoCallback(Radio97931 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches, so a value left from an earlier dialog
        // never shows for this item.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
