package com.ixlevan.usaflorida;

/**
 * Passes the fetched track data, or an error response, to the Radio97924 instance.
 */
final class TrackLoadCallback implements TrackDataFetcher.DataListener {

    final Radio97924 radio;
    final AudioItem item;
    
    TrackLoadCallback(Radio97924 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 info2) {
        radio.showTrackInfo(item, info2);
    }
    
    @Override
    public final void onError(String html, int result) {
        // Keep the response only for the result codes -3 and -1.
        if (result == -3 || result == -1) {
            // Only the last such response is kept; each new one overwrites it.
            radio.lastBad7Html = html;
        }
    }
}
