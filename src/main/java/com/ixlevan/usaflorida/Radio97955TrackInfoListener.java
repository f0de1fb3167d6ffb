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
    public final void onTrackInfo(TrackInfo2 t) {

        radio.showTrackInfo(item, t);
    }

    /**
     * Only codes -3 and -1 are kept. Other codes are dropped and leave any earlier lastBadHtml in
     * place.
     */
    @Override
    public final void onError(String what, int what_code) {
        // Only these two error codes keep the message.
        if (what_code == -3
                || what_code == -1) {
            radio.lastBadHtml = what;
        }

    }
}
