package com.ixlevan.usaflorida;

final class RadioTrackInfoListener implements StreamInfoTask.DataListener {
    // members
    final Radio97944 radio;
    final AudioItem item;
    
    RadioTrackInfoListener(Radio97944 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 store the url in lastBadUrl; any other code is ignored.
        if(errorCode == -1 || errorCode == -3) {
            radio.lastBadUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }
}
