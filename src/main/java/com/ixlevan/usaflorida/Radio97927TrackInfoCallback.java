package com.ixlevan.usaflorida;

final class Radio97927TrackInfoCallback implements com.ixlevan.usaflorida.TrackInfoCallback {
        final com.ixlevan.usaflorida.Radio97927 this$0;
        
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
                // Dialog 3 is closed before dialog 2 is shown. With null track info, artist, album
                // and year are blank, while title and description always come from the captured
                // item.
                this$0.removeDialog(3);
                this$0.metadataTask = null;
                this$0.pendingTrackItem = null;
                this$0.trackInfoTitle = val$audioitem.title;
                if (trackinfo != null) {
                        this$0.trackInfoArtist = trackinfo.artist;
                        this$0.trackInfoAlbum = trackinfo.album;
                        this$0.trackInfoYear = trackinfo.year;
                } else {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                }
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$audioitem.description;
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
        }
        
        final AudioItem val$audioitem;
        
        		Radio97927TrackInfoCallback(Radio97927 radio97927, AudioItem audioitem) {
                        this$0 = radio97927;
                        val$audioitem = audioitem;
                        /* anonymous constructor */
        }
}
