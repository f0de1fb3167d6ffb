package com.ixlevan.usaflorida;

/**
 * Passes the fetched track data, or an error response, to the AndromoActivity instance.
 */
final class TrackLoadCallback implements StreamInfoTask.DataListener {

    final AndromoActivity radio;
    final AudioItem item;
    
    TrackLoadCallback(AndromoActivity radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 info2) {
        radio.showTrackInfo(item, info2);
    }
    
    @Override
    public final void onError(String html, int result) {
        // Keep the response only for the result codes -3 and -1.
        if (result == -3 || result == -1) {
            // Only the last such response is kept; each new one overwrites it.
            radio.lastBadHtml = html;
        }
    }
}
