/*
 * Receives a track info lookup result, closes dialog 3, clears the activity's infoTask and
 * pendingItem, copies the item's title and description plus any artist, album and year, then shows
 * dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97936TrackInfoCallback implements TrackInfoCallback {
	final Radio97936 owner;
	final AudioItem item;

	Radio97936TrackInfoCallback(Radio97936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);

		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";

		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);
	}
}
