package com.ixlevan.usaflorida;

final class Radio97946$16 implements TrackInfoCallback {
	final Radio97946 owner;
	final AudioItem item;

	Radio97946$16(Radio97946 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Radio97946.access$5200(this.owner);
		// The title and description always come from the item, not from info.
		this.owner.trackInfoTitle = this.item.title;
		if(info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			// With no info the fields are blanked, so values from an earlier item do not show.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio97946.access$5000(this.owner);
		// Set before dialog 2 is shown.
		this.owner.showingTrackInfo = true;
		Radio97946.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
