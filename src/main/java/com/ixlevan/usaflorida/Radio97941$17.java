package com.ixlevan.usaflorida;

/**
 * Fallback that shows the track info dialog with only title and description filled.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	TrackInfoFallbackRunnable(Radio97941 radio,  AudioItem audioItem) {
		super();
		owner = radio;
		item = audioItem;
	}

	final Radio97941 owner;
	final AudioItem item;

	@Override
	public final void run() {
		// 3 is the loading dialog, 2 the track info dialog
		owner.removeDialog(3);
		// Reset comes first, so the blanks below overwrite nothing.
		owner.resetTrackInfo();
		owner.refreshTrackInfoButtons();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		return;
	}
}
