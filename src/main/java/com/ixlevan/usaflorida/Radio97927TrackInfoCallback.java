/*
 * Completes a track info lookup for the item captured at construction: the activity's pending task
 * and item are cleared, the six track info fields are rewritten, and dialog 2 opens.
 */
package com.ixlevan.usaflorida;

final class Radio97927TrackInfoCallback implements com.ixlevan.usaflorida.TrackInfoCallback {
        final com.ixlevan.usaflorida.Radio97927 radio;
        
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
                // Dialog 3 is closed before dialog 2 is shown. With null track info, artist, album
                // and year are blank, while title and description always come from the captured
                // item.
                radio.removeDialog(3);
                // Both pending references are nulled before the fields are filled, so neither
                // points at the finished lookup after this call.
                radio.metadataTask = null;
                radio.pendingTrackItem = null;
                radio.trackInfoTitle = item.title;
                // For example, a result whose artist is "X" gives trackInfoArtist "X", while a
                // null result gives "" instead of keeping the earlier value.
                if (trackinfo != null) {
                        radio.trackInfoArtist = trackinfo.artist;
                        radio.trackInfoAlbum = trackinfo.album;
                        radio.trackInfoYear = trackinfo.year;
                } else {
                        radio.trackInfoArtist = "";
                        radio.trackInfoAlbum = "";
                        radio.trackInfoYear = "";
                }
                // Shoutcast is blanked on both branches, whether or not trackinfo is null.
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.showingTrackInfo = true;
                radio.showDialog(2);
        }
        
        final AudioItem item;
        
        		Radio97927TrackInfoCallback(Radio97927 radio, AudioItem item) {
                        this.radio = radio;
                        this.item = item;
        }
}
