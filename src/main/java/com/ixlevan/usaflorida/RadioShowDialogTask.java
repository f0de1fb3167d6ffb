/*
 * Runnable that swaps dialog 3 for dialog 2, filling in only the item's title and description and
 * blanking the artist, album, year and shoutcast fields before the views refresh.
 */
package com.ixlevan.usaflorida;

final class RadioShowDialogTask implements Runnable {
    // members
    final Radio97944 radio;
    final AudioItem item;
    
    RadioShowDialogTask(Radio97944 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.prepareTrackInfoView();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        // The flag is set only after the views are refreshed, just before dialog 2 opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
