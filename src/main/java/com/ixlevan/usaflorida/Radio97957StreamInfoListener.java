package com.ixlevan.usaflorida;

/**
 * Passes the stream info results on to Radio97957.
 */
final class Radio97957StreamInfoListener implements StreamInfoTask.DataListener {
	
	/**
	 * The item is fixed at construction, so results go to the item the request was made for.
	 */
	final Radio97957 radio;
	final AudioItem item;

	Radio97957StreamInfoListener(Radio97957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			radio.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String url, int code) {
			//  didn't quite work out, keep the URL for codes -3 and -1
			if(code == -3 || code == -1) {
				radio.lastBadUrl = url;
			}
		}
		
}
