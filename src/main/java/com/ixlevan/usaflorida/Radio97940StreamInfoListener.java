package com.ixlevan.usaflorida;

final class Radio97940StreamInfoListener implements StreamInfoTask.DataListener {
	final Radio97940 radio;
	final AudioItem item;

	Radio97940StreamInfoListener(Radio97940 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    /**
     * Only error codes -3 and -1 keep the stream URL in lastBadUrl; other errors are ignored.
     */
    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1)
            radio.lastBadUrl = url;
    }
};
