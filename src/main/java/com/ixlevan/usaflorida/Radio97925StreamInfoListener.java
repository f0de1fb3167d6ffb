/*
 * Passes a stream lookup's TrackInfo2 to Radio97925.showTrackInfo for the item it was made for,
 * and on an error keeps the URL for codes -3 and -1.
 */
package com.ixlevan.usaflorida;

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
    public final void onError(final String url, final int errorCode) {
        String badUrl = url;
        // Only codes -3 and -1 store the URL in lastBadUrl. Any other code is ignored.
        if (errorCode != -3) {
            if (errorCode != -1) {
                return;
            }
            badUrl = url;
        }
        this.radio.lastBadUrl = badUrl;
    }
}
