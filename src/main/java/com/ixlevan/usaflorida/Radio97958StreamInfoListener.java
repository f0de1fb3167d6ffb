/*
 * Binds one AudioItem to a stream info request. Parsed TrackInfo2 is handed to the owner's
 * showTrackInfo with that item, and failures only update lastBadUrl.
 */
package com.ixlevan.usaflorida;

final class Radio97958StreamInfoListener implements StreamInfoTask.DataListener {
    final Radio97958 radio;
    final AudioItem item;

    Radio97958StreamInfoListener(Radio97958 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // Uses the item captured at construction.
        this.radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only response codes -3 and -1 keep the URL. Any other code leaves lastBadUrl
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.radio.lastBadUrl = url;
        }
    }
}
