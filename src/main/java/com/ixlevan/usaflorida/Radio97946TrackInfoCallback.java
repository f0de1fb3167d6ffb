/*
 * Handles a finished TrackInfo lookup. It closes dialog 3, sets trackInfoTask and trackInfoItem to
 * null, fills the track info fields and shows dialog 2 with showingTrackInfo set.
 */
package com.ixlevan.usaflorida;

final class Radio97946TrackInfoCallback implements TrackInfoCallback {
	final Radio97946 owner;
	final AudioItem item;

	Radio97946TrackInfoCallback(Radio97946 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// When info is null the dialog still opens, with empty artist, album and year next to the
		// item's title and description.
		if(info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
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
