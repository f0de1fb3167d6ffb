/*
 * Opens dialog 2 for an item with no looked-up info, after closing dialog 3. access$5200 and
 * access$5400 run before the fields are set, and access$5000 runs after.
 */
package com.ixlevan.usaflorida;

final class Radio97931ShowInfoRunnable implements Runnable {
    final Radio97931 radio;
    final AudioItem item;

    Radio97931ShowInfoRunnable(Radio97931 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio97931.access$5200(this.radio);
        Radio97931.access$5400(this.radio);
        // Only title and description take values from the item; the other four fields become empty
        // strings.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio97931.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
