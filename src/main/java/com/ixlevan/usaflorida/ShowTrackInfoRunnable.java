/*
 * Shows the track info dialog for an item from its own title and description alone: it removes
 * dialog 3, clears the activity's pending lookup, fills the info fields, then shows dialog 2.
 */
package com.ixlevan.usaflorida;

final class ShowTrackInfoRunnable implements Runnable {
    /** This activity */
    final Radio97918 radio;

    /** The item for which metadata is being retrieved */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param radio This activity
     */
    ShowTrackInfoRunnable(Radio97918 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingInfoItem = null;

        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so values left by an earlier
        // item are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
