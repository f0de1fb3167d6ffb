/*
 * Shows dialog 2 for an item with no looked-up details. After dialog 3 goes, two static Radio97960
 * helpers run, the track fields take the item's title and description with the rest blank, and a
 * third helper runs.
 */
package com.ixlevan.usaflorida;

final class Radio97960ShowInfoRunnable implements Runnable {
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio97960.access$5200(radio);
        Radio97960.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio97960.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }


    final Radio97960 radio;
    final AudioItem item;

    Radio97960ShowInfoRunnable(Radio97960 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
