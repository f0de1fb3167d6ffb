/*
 * Fills the activity's track info fields from a finished TrackInfo lookup and shows dialog 2.
 * Before that it closes dialog 3 and sets metadataTask and pendingTrackItem to null, and it sets
 * showingTrackInfo just before showDialog.
 */
package com.ixlevan.usaflorida;

final class Radio97934TrackInfoCallback implements TrackInfoCallback {
    final Radio97934 radio;
    final AudioItem item;

    Radio97934TrackInfoCallback(final Radio97934 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrackItem = null;

        radio.trackInfoTitle = item.title;

        // With a null result, artist, album and year become empty strings rather than null, so the
        // dialog still opens with the item's title.
        if (trackInfo != null) {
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

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
