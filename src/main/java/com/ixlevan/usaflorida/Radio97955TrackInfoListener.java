package com.ixlevan.usaflorida;

/**
 * A listener for track info requests.
 */
final class Radio97955TrackInfoListener implements StreamInfoTask.DataListener {
    final Radio97955 radio;
    final AudioItem item;

    Radio97955TrackInfoListener(Radio97955 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {

        radio.showTrackInfo(item, trackInfo);
    }

    /**
     * Only codes -3 and -1 are kept. Other codes are dropped and leave any earlier lastBadUrl in
     * place.
     */
    @Override
    public final void onError(String url, int code) {
        // Only these two error codes keep the URL.
        if (code == -3
                || code == -1) {
            radio.lastBadUrl = url;
        }

    }
}
