package com.ixlevan.usaflorida;

final class TrackInfoListener implements StreamInfoTask.DataListener {
	final Radio97930 owner;
	final AudioItem item;
	
	TrackInfoListener(Radio97930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes keep the HTML. All other errors are dropped.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}
}
