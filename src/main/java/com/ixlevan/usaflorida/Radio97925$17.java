package com.ixlevan.usaflorida;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields stay empty.
 */
final class Radio97925$17 implements Runnable {
    final Radio97925 radio;
    final AudioItem item;

    Radio97925$17(final Radio97925 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio97925.resetTrackInfo(this.radio);
        Radio97925.updateTrackInfoDialog(this.radio);
        final Radio97925 radio = this.radio;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        Radio97925.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
