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
     * Only error codes -3 and -1 keep the html in lastBadHtml; other errors are ignored.
     */
    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1)
            radio.lastBadHtml = html;
    }
};
