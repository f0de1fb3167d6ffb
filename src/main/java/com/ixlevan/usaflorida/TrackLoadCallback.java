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
    public final void onTrackInfo(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Keep the stream URL only for the codes -3 and -1.
        if (code == -3 || code == -1) {
            // Only the last such URL is kept; each new one overwrites it.
            radio.lastBadUrl = url;
        }
    }
}
