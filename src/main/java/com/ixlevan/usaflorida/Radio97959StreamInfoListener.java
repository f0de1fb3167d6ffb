/*
 * Receives one item's stream status lookup from StreamInfoTask and passes the result, null on
 * failure, to the radio's showTrackInfo.
 */
package com.ixlevan.usaflorida;

final class Radio97959StreamInfoListener implements StreamInfoTask.DataListener {
    final Radio97959 radio;
    final AudioItem item;


    Radio97959StreamInfoListener(Radio97959 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 keep the URL; other codes are ignored.
        if (error == -3 || error == -1) {
            // -3 and -1 mean the server answered without a usable status page; -2, a fetch that
            // may work later, is not kept.
            radio.lastBadUrl = url;
        }
    }
}
