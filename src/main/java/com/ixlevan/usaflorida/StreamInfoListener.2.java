package com.ixlevan.usaflorida;

final class StreamInfoListener implements AndroidDataRetriever.DataListener {
    final Radio97932 radio;
    final AudioItem item;

    StreamInfoListener(Radio97932 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onStreamError(String html, int dataSourceType) {
        // Only data source types -3 and -1 keep the failing HTML on the radio; other errors are
        // ignored.
        if (dataSourceType == -3 || dataSourceType == -1) {
            radio.lastBadHtml = html;
        }
    }
}
