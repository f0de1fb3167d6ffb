package com.ixlevan.usaflorida;

/**
 * Replaces the loading dialog with the track info dialog. The title always comes from the item.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	TrackInfoLoadedCallback(Radio97941 radio, AudioItem audioItem) {
		super();
		owner = radio;
		item = audioItem;
	}

	final Radio97941 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3 is the loading dialog, 2 the track info dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping old values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum =trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoButtons();
		owner.showDialog(2);
		return;
	}
}
