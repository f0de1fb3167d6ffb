/*
 * Takes a track info result for the captured item, clears the pending task and item, fills the six
 * track info fields and opens dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97937TrackInfoCallback implements TrackInfoCallback {
	final Radio97937 owner;
	final AudioItem item;
	
	Radio97937TrackInfoCallback(Radio97937 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null info gives empty artist, album and year; for example, an earlier artist is
		// replaced by "" rather than kept.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared on this path, whether or not info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
