/*
 * Runnable that removes dialog 3, clears and prepares the radio's track info state, then shows
 * dialog 2 with only the item's title and description and every other field blank.
 */
package com.ixlevan.usaflorida;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Radio97955FallbackTrackInfo implements Runnable {
    final Radio97955 radio;
    final AudioItem item;

    Radio97955FallbackTrackInfo(Radio97955 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio97955.clearTrackInfoState(radio);
        Radio97955.prepareTrackInfoDialog(radio);

        // These are set after clearTrackInfoState and prepareTrackInfoDialog, so those calls
        // cannot overwrite them before updateTrackInfoViews runs.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97955.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
