package com.ixlevan.usaflorida;

final class Radio97921StreamInfoListener implements StreamInfoTask.DataListener {

	final Radio97921 owner;
	
	final AudioItem item;
	
	Radio97921StreamInfoListener(Radio97921 owner, AudioItem ai) {
		this.owner = owner;
		item = ai;
	}

	@Override
	public void onTrackInfo(TrackInfo2 ti) {
		owner.showTrackInfo(item, ti);
	}
	
	@Override
	public void onError(String url, int responseCode) {
		// Only response codes -3 and -1 keep the URL on the owner; other errors are dropped.
		if (responseCode == -3
				|| responseCode == -1) {
			owner.lastBadUrl = url;
		}
    }
}
