package com.ixlevan.usaflorida;

/**
 * Passes fetched track info and raw responses for one item back to the radio.
 */
final class TrackInfoDataListener implements TrackInfoFetcher.DataListener {
	final Radio97956 radio;
	final AudioItem item;

	TrackInfoDataListener(Radio97956 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 t) {
		Radio97956.access$3100(radio, item, t);
	}
	
	@Override
	public final void onResponse(String responseBody, int responseCode) {
		// Only codes -3 and -1 keep the body in lastBadHtml. All other codes leave it unchanged.
		switch (responseCode) {
		case -3:
		case -1:
			radio.lastBadHtml = responseBody;
			break;
		default:
			break;
		}
	}

}
