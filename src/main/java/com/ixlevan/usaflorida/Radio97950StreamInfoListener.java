package com.ixlevan.usaflorida;

final class Radio97950StreamInfoListener implements StreamInfoTask.DataListener
{
    final Radio97950 radio;
    final AudioItem  item;
    
    Radio97950StreamInfoListener(Radio97950 radio, AudioItem item){
        this.radio= radio;
        this.item= item;
    }
    
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(item, trackInfo);
    }

    
    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 keep the URL on the activity. Every other type is ignored.
        if (errorType == -3 || errorType == -1) {
            this.radio.lastBadUrl= url;
            return;
        }
        return;
    }
}
