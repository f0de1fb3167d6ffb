/*
 * Opens dialog 2 on Radio97920 for an item, filling the track-info fields with only its title and
 * description and blanking artist, album, year and shoutcast.
 */
package com.ixlevan.usaflorida;

final class Radio97920ShowInfoRunnable
        implements Runnable {

    final Radio97920 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.setTrackInfoVisible();
        radio.saveFavoritesState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // updateTrackInfoDialog runs after all six fields are set and before showingTrackInfo is
        // raised and dialog 2 is shown.
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio97920ShowInfoRunnable(Radio97920 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
