package com.ixlevan.usaflorida;

	final class Radio97919StreamInfoListener implements StreamInfoTask.DataListener {
		private final AudioItem item;
		Radio97919StreamInfoListener(Radio97919 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			this.radio.showTrackInfo(item, trackInfo);
		}
		
		@Override
		public final void onError(String url, int error) {
	        // Only error codes -3 and -1 record the URL in lastBadUrl; all other codes are ignored.
	        if (error == -3 || error == -1) {
	            this.radio.lastBadUrl = url;
	        }
	    }
		
		final Radio97919 radio;
	}
