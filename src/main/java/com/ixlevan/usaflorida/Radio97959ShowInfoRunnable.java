/*
 * Shows dialog 2 for an item whose details are not looked up: after dialog 3 goes, the radio
 * clears and prepares its track info, takes the item's title and description with the other fields
 * blank, and updates its views before showing.
 */
package com.ixlevan.usaflorida;

final class Radio97959ShowInfoRunnable implements Runnable {
    final Radio97959 radio;
    final AudioItem item;

    Radio97959ShowInfoRunnable(Radio97959 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
