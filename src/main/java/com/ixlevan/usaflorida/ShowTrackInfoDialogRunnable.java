/*
 * Runnable that switches the radio screen from dialog 3 to dialog 2 for one AudioItem, stopping
 * the progress runner, taking title and description from the item and blanking the artist, album,
 * year and shoutcast fields before showDialog runs.
 */
package com.ixlevan.usaflorida;

final class ShowTrackInfoDialogRunnable implements Runnable {
    final Radio97947 radio;
    final AudioItem item;

    ShowTrackInfoDialogRunnable(Radio97947 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio97947.stopProgressRunner(radio);
        Radio97947.updateAlbumAndTrackName(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97947.checkShowTrackInfoImages(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
