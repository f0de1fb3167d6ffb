package com.ixlevan.usaflorida;

// Passes the result of a track info lookup back to the activity.
final class Radio97936DataListener implements StreamInfoTask.DataListener {
	final Radio97936 owner;
	final AudioItem item;

	Radio97936DataListener(Radio97936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String url, final int status) {
		// Only status codes -3 and -1 keep the stream URL in lastBadUrl. Other errors are
		// ignored.
		if (status == -3 || status == -1) {
			this.owner.lastBadUrl = url;
		}
	}
}
