package com.ixlevan.usaflorida;

final class Radio97961StreamInfoListener implements StreamInfoTask.DataListener {

	final Radio97961 radio;
	final AudioItem item;
	
	Radio97961StreamInfoListener(Radio97961 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastHtml. Other codes are ignored.
		if ((code == -3) || (code == -1)) {
			this.radio.lastHtml = url;
		}
	}
}
