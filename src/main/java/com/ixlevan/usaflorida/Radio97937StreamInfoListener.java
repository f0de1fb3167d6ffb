/*
 * Routes StreamInfoTask results to the activity. Track info goes to showTrackInfo with the bound
 * item, and error codes -3 and -1 store the URL in lastFailedUrl.
 */
package com.ixlevan.usaflorida;

final class Radio97937StreamInfoListener implements StreamInfoTask.DataListener {
	final Radio97937 owner;
	final AudioItem item;
	
	Radio97937StreamInfoListener(Radio97937 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error) {
		if (error == -3 || error == -1) {
			owner.lastFailedUrl = url;
		}
	}

}
