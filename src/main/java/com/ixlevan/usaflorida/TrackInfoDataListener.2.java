package com.ixlevan.usaflorida;

final class TrackInfoDataListener implements ShoutcastMetaFetcher.Listener {
    final Radio97947 radio;
    final AudioItem item;

    TrackInfoDataListener(Radio97947 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetaInfo(ShoutcastMetaInfo metaInfo) {
        radio.processShoutcastMetaInfo(item, metaInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML. Any other error code is ignored.
        if ((code == -3) || (code == -1)) {
            radio.lastBadHtml = html;
        }
    }
}
