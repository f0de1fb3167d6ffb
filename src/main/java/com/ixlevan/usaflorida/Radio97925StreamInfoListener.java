package com.ixlevan.usaflorida;

/**
 * Passes stream info results for one item to the Radio97925 activity.
 */
final class Radio97925StreamInfoListener implements StreamInfoTask.DataListener {
    final Radio97925 radio;
    final AudioItem item;

    Radio97925StreamInfoListener(final Radio97925 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        String lastBad7Html = s;
        // Only codes -3 and -1 store the text in lastBad7Html. Any other code is ignored.
        if (n != -3) {
            if (n != -1) {
                return;
            }
            lastBad7Html = s;
        }
        this.radio.lastBadHtml = lastBad7Html;
    }
}
