/*
 * Opens dialog 2 on Radio97925 for an item without looked-up metadata; dialog 3 is removed and
 * currentTask and pendingTrack are cleared first.
 */
package com.ixlevan.usaflorida;

final class Radio97925ShowInfoRunnable implements Runnable {
    final Radio97925 radio;
    final AudioItem item;

    Radio97925ShowInfoRunnable(final Radio97925 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.currentTask = null;
        this.radio.pendingTrack = null;
        radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked since the radio keeps them between tracks;
        // only title and description come from the item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
