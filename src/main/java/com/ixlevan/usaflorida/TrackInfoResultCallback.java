package com.ixlevan.usaflorida;

/**
 * Fills the track info fields from a lookup result and shows dialog 2. A null result leaves
 * artist, album and year empty.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {
    /** This activity */
    final Radio97918 radio;

    /** The item for which metadata is being retrieved */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param radio This activity
     */
    TrackInfoResultCallback(Radio97918 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The old dialog is removed and the lookup cleared before any field is set.
        radio.removeDialog(3);

        radio.infoTask = null;
        radio.pendingInfoItem = null;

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
