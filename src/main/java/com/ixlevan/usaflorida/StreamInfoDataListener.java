package com.ixlevan.usaflorida;

/**
 * Receives stream info results for an audio item.
 */
final class StreamInfoDataListener implements StreamInfoTask.DataListener {
    /** This activity */
    final Radio97918 radio;

    /** The item for which metadata is being retrieved */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param radio This activity
     */
    StreamInfoDataListener(Radio97918 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        // Forwards the result along with the item it was requested for.
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url. Each new one replaces the earlier value, and other
        // codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadUrl = url;
        }
    }
}
