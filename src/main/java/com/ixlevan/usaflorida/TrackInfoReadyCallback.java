package com.ixlevan.usaflorida;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	final Radio97930 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Radio97930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;

		// A null info still opens the dialog, with empty artist, album and year.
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

		// The fields must be set before this call.
		owner.applyTrackInfo();

		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();

		owner.showDialog(2);
	}
}
