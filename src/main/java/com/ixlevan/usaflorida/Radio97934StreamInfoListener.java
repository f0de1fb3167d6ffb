/*
 * Passes stream info results for one captured item to the activity's showTrackInfo, and on some
 * error codes keeps the failing URL in lastBadUrl.
 */
package com.ixlevan.usaflorida;

final class Radio97934StreamInfoListener implements StreamInfoTask.DataListener {
    final Radio97934 radio;
    final AudioItem item;

    Radio97934StreamInfoListener(final Radio97934 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL in lastBadUrl. Other errors are
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            // A later qualifying error overwrites this field, so only the most recent failing URL
            // is kept.
            radio.lastBadUrl = url;
        }
    }
}
