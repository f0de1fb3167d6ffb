package com.ixlevan.usaflorida;

final class Radio97927ShowInfoRunnable implements java.lang.Runnable {
        final com.ixlevan.usaflorida.Radio97927 this$0;
        
        @Override
        public final void run() {
                this$0.removeDialog(3);
                this$0.clearTrackInfoState();
                this$0.updateTrackInfoVisibility();
                this$0.trackInfoTitle = val$audioitem.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$audioitem.description;
                this$0.refreshTrackInfoViews();
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
        }
        
        final AudioItem val$audioitem;
        
        		Radio97927ShowInfoRunnable(Radio97927 radio97927, AudioItem audioitem) {
                        this$0 = radio97927;
                        val$audioitem = audioitem;
                        /* anonymous constructor */
        }
}
