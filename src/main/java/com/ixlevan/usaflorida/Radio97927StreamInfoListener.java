/*
 * Forwards a stream info lookup for one captured item to the activity: a result goes to
 * showTrackInfo, and some errors record the failing URL.
 */
package com.ixlevan.usaflorida;

final class Radio97927StreamInfoListener implements com.ixlevan.usaflorida.StreamInfoTask.DataListener {
        final com.ixlevan.usaflorida.Radio97927 radio;
        final AudioItem item;
        
        @Override
        public final void onTrackInfo(TrackInfo2 info) {
                // The item passed on is the one given at construction, so each listener reports
                // only for the item it was built for.
                radio.showTrackInfo(item, info);
        }
        
        @Override
        public final void onError(String url, int result) {
                // Only results -3 and -1 replace lastBadUrl. Other results keep the previous
                // value.
                if (result == -3 || result == -1) {
                        radio.lastBadUrl = url;
                }
        }
         

        		Radio97927StreamInfoListener(Radio97927 radio, AudioItem item) {
                        this.radio = radio;
                        this.item = item;
        }
}
