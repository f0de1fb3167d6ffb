package com.ixlevan.usaflorida;

/**
 * Passes track info to the activity. Error codes other than -3 and -1 leave lastBadUrl
 * unchanged.
 */
final class Radio97939StreamListener implements StreamInfoTask.DataListener {
	
	final Radio97939 radio;
	final AudioItem item;
	
	Radio97939StreamListener(Radio97939 radio,
			 				 AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url,
			 				  int errorStatus) {
		
		// Keep the stream URL reported with these error codes
		if (errorStatus == -3 ||
			errorStatus == -1) {

			radio.lastBadUrl = url;
		}
	}
}
