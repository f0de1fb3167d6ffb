package com.ixlevan.usaflorida;

/**
 * Shows dialog 2 with the lookup result. A null result blanks artist, album and year instead of
 * keeping the previous track's values.
 */
final class Radio97939TrackInfoCallback implements TrackInfoCallback {
	
	final Radio97939 radio;
	final AudioItem item;
	
	Radio97939TrackInfoCallback(Radio97939 radio,
							  AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
        Radio97939.hideTrackInfoViews(radio);
		
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Fields and views are updated before the dialog is prepared and shown, so it uses the
		// current values.
		Radio97939.updateTrackInfoViews(radio);
		
		radio.showingTrackInfo = true;
		
		Radio97939.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
