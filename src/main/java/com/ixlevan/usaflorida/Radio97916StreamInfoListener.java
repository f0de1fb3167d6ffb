/*
 * Forwards a stream lookup's TrackInfo2 result to Radio97916.showTrackInfo with the item it was
 * created for; on an error it keeps the URL in lastUrl only for codes -3 and -1.
 */
package com.ixlevan.usaflorida;

final class Radio97916StreamInfoListener implements StreamInfoTask.DataListener {
	final Radio97916 radio;
	final AudioItem item;

	Radio97916StreamInfoListener(Radio97916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastUrl = url;
		}
	}
}
