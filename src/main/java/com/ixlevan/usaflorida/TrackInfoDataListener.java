/*
 * Passes track info for one audio item on to the owner activity; on an error with code -1 or -3 it
 * records the stream URL as the owner's lastBadUrl.
 */
package com.ixlevan.usaflorida;

final class TrackInfoDataListener implements StreamInfoTask.DataListener {
	final AndromoActivity owner;
	final AudioItem item;
	TrackInfoDataListener(AndromoActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		this.owner.showTrackInfo(this.item, info);
	}
	@Override
	public final void onError(String url, int code) {
		// only these error codes keep the stream URL
		if (code == -3 || code == -1) {
			// Any other code leaves lastBadUrl as it was.
			this.owner.lastBadUrl = url;
		}
	}
}
