package com.ixlevan.usaflorida;

final class Radio97961StreamInfoListener implements StreamInfoTask.DataListener {

	final Radio97961 radio;
	final AudioItem item;
	
	Radio97961StreamInfoListener(Radio97961 radio97961, AudioItem audioitem) {
		this.radio = radio97961;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		this.radio.showTrackInfo(this.item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the response text in lastHtml. Other codes are ignored.
		if ((i == -3) || (i == -1)) {
			this.radio.lastHtml = s;
		}
	}
}
