/*
 * Completes one item's track info lookup: dialog 3 is dropped, trackInfoTask and
 * pendingTrackInfoItem are cleared so the radio no longer holds the finished lookup, and the
 * result is copied into the trackInfo fields before dialog 2 is shown.
 */
package com.ixlevan.usaflorida;

final class Radio97959TrackInfoCallback implements TrackInfoCallback {
    final Radio97959 radio;
    final AudioItem item;

    Radio97959TrackInfoCallback(Radio97959 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo lastFmTrackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping an earlier track's
        // values; title and description always come from the item.
        if (lastFmTrackInfo != null) {
            radio.trackInfoArtist = lastFmTrackInfo.artist;
            radio.trackInfoAlbum = lastFmTrackInfo.album;
            radio.trackInfoYear = lastFmTrackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // The fields are filled before the dialog is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
