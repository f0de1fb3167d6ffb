package com.ixlevan.usaflorida;

final class Radio97938StreamInfoListener implements StreamInfoTask.DataListener {
    final Radio97938 radio;
    final AudioItem item;
    Radio97938StreamInfoListener(Radio97938 r, AudioItem i) {
        radio = r;
        item = i;
       }
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
       }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 keep the stream URL. Any other bad code is ignored.
        if ((responseCode == -3) || (responseCode == -1)){
           radio.lastBadUrl = url;
       }
    }
}
