/*
 * Opens the track info dialog for an item that has no fetched details: it removes dialog 3, resets
 * the info views, and shows dialog 2 with only the item's title and description, leaving the other
 * fields blank.
 */
package com.ixlevan.usaflorida;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio97932 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio97932 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoViews();
        radio.selectShoutcastView();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.makeTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
