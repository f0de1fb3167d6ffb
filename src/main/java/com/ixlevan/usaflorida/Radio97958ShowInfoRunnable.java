/*
 * Shows dialog 2 for an item without looked-up track details. After dialog 3 goes, clearTrackInfo
 * and updateTrackInfoView run, the fields take the item's title and description with the rest
 * blank, and applyTrackInfoFields runs only once they are all set.
 */
package com.ixlevan.usaflorida;

final class Radio97958ShowInfoRunnable implements Runnable {
    final Radio97958 radio;
    final AudioItem item;

    Radio97958ShowInfoRunnable(Radio97958 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.updateTrackInfoView();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.applyTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
