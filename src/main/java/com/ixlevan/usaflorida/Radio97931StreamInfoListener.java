package com.ixlevan.usaflorida;

final class Radio97931StreamInfoListener implements StreamInfoTask.DataListener {
    final Radio97931 radio;
    final AudioItem item;

    Radio97931StreamInfoListener(Radio97931 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -1 and -3 store the URL in lastBadUrl; all other codes are ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.radio.lastBadUrl = url;
    }
}
