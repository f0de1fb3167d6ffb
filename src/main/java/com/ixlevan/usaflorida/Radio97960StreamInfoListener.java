package com.ixlevan.usaflorida;

final class Radio97960StreamInfoListener implements StreamInfoTask.DataListener {
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadUrl; all other error codes are
        // dropped.
        if (code == -3 || code == -1) {
            radio.lastBadUrl = url;
        }
    }


    final Radio97960 radio;
    final AudioItem item;

    Radio97960StreamInfoListener(Radio97960 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
