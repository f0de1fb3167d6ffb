/*
 * Shows a track info result for the AudioItem fixed at construction in dialog 2: title and
 * description come from the item, and artist, album and year come from the result.
 */
package com.ixlevan.usaflorida;

final class Radio97920TrackInfoCallback
        implements TrackInfoCallback {

    final Radio97920 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are filled before
        // showDialog(2) so it shows them.
        radio.removeDialog(3);
        // Both are reset to null whenever a result arrives, whether it is null or not.
        radio.infoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // Without a result these become empty strings, so an earlier track's values are not
            // shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97920TrackInfoCallback(Radio97920 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
