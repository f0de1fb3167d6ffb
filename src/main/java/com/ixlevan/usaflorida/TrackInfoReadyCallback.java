/*
 * Callback for a finished track-info lookup: it clears the owner's infoTask and pendingItem, fills
 * the track-info fields from the AudioItem and the TrackInfo, and replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaflorida;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	final AndromoActivity owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(AndromoActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;

		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
