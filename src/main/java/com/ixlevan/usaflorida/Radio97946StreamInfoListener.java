package com.ixlevan.usaflorida;

/**
 * Passes track info for the captured item to the owner.
 */
final class Radio97946StreamInfoListener implements StreamInfoTask.DataListener {
	final Radio97946 owner;
	final AudioItem item;

	Radio97946StreamInfoListener(Radio97946 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url in lastBadUrl. All other errors are dropped.
		if(code == -3 || code == -1) {
			this.owner.lastBadUrl = url;
		}
	}
}
