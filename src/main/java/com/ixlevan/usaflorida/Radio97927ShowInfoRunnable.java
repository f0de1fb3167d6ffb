/*
 * Opens dialog 2 for an item with no looked-up info, with title and description from the item and
 * artist, album, year and shoutcast set to empty.
 */
package com.ixlevan.usaflorida;

final class Radio97927ShowInfoRunnable implements java.lang.Runnable {
        final com.ixlevan.usaflorida.Radio97927 radio;
        
        @Override
        public final void run() {
                radio.removeDialog(3);
                radio.clearTrackInfoState();
                // clearTrackInfoState and updateTrackInfoVisibility both run before any field is
                // set, while refreshTrackInfoViews runs only after all six fields are assigned.
                radio.updateTrackInfoVisibility();
                radio.trackInfoTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.refreshTrackInfoViews();
                radio.showingTrackInfo = true;
                radio.showDialog(2);
        }
        
        final AudioItem item;
        
        		Radio97927ShowInfoRunnable(Radio97927 radio, AudioItem item) {
                        this.radio = radio;
                        this.item = item;
        }
}
