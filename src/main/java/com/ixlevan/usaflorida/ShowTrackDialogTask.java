/*
 * Runnable that fills a Radio97924's track-info fields from an AudioItem's title and description
 * and blanks the rest. It then removes the track-info and timer callbacks and swaps dialog 3 for
 * dialog 2.
 */
package com.ixlevan.usaflorida;

final class ShowTrackDialogTask implements Runnable {

    final Radio97924 radio;
    final AudioItem item;
    
    ShowTrackDialogTask(Radio97924 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.removeTrackInfoCallback();
        radio.removeTimerCallback();
        // Only the title and description come from the item; artist, album, year and shoutcast are
        // cleared so earlier values do not show.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.swapOutTrackInfoNotification();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
