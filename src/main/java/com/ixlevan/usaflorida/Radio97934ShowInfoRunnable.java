/*
 * Opens dialog 2 for an item with no looked-up info, with title and description from the item and
 * the other four fields empty.
 */
package com.ixlevan.usaflorida;

final class Radio97934ShowInfoRunnable implements Runnable {
    final Radio97934 radio;
    final AudioItem item;

    Radio97934ShowInfoRunnable(final Radio97934 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        // These two calls run before any field changes, while linkTrackInfo2 runs only after all
        // six fields are set.
        radio.closeCursorAndActionBar();
        radio.openTrackInfoAndActionBar();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        radio.linkTrackInfo2();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
