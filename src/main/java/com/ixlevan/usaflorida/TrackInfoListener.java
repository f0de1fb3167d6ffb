package com.ixlevan.usaflorida;

final class TrackInfoListener implements StreamInfoTask.DataListener {
	final AndromoActivity radio;
	
	final AudioItem item;
	
	TrackInfoListener(AndromoActivity radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only code -3 or -1 keeps its URL in lastBadUrl; any other code leaves it unchanged.
		if (code == -3 || code == -1) {
			radio.lastBadUrl = url;
		}
	}
}
