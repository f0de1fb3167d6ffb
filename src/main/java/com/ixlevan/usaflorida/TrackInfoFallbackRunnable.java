package com.ixlevan.usaflorida;

/*
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Radio97915 radio;
	
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio97915 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Here the dialog is prepared before the fields are set; the views are refreshed only by
		// updateTrackInfoViews after that.
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
