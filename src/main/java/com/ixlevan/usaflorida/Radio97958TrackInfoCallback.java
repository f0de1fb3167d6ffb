/*
 * Handles the end of one item's track info lookup: dialog 3 is removed, trackInfoTask and
 * pendingTrackItem are cleared, and the radio's trackInfo fields are filled from the item and the
 * result before showingTrackInfo is set and dialog 2 is shown.
 */
package com.ixlevan.usaflorida;

final class Radio97958TrackInfoCallback implements TrackInfoCallback {
    final Radio97958 radio;
    final AudioItem item;

    Radio97958TrackInfoCallback(Radio97958 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // With a result, artist, album and year come from it; with null they are blanked instead,
        // and shoutcast is blank in both cases.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The fields must be set before showDialog(2), or the previous track's values would show.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
