package com.ixlevan.usaflorida;

final class Radio97927StreamInfoListener implements com.ixlevan.usaflorida.StreamInfoTask.DataListener {
        final com.ixlevan.usaflorida.Radio97927 this$0;
        final AudioItem val$audioitem;
        
        @Override
        public final void onTrackInfo(TrackInfo2 trackinfo2) {
                this$0.showTrackInfo(val$audioitem, trackinfo2);
        }
        
        @Override
        public final void onError(String html, int result) {
                // Only results -3 and -1 replace lastBadHtml. Other results keep the previous
                // value.
                if (result == -3 || result == -1) {
                        this$0.lastBadHtml = html;
                }
        }
         

        		Radio97927StreamInfoListener(Radio97927 radio97927, AudioItem audioitem) {
                        this$0 = radio97927;
                        val$audioitem = audioitem;
                        /* anonymous constructor */
        }
}
