/*
 * Clears the radio's infoTask and pendingTrack. Then it copies the item's title and description,
 * plus any track info found, into the radio's fields before showing dialog 2.
 */
package com.ixlevan.usaflorida;

/**
 * Shows the track info dialog, with artist, album and year when the track info was found.
 */
final class Radio97957TrackInfoCallback implements TrackInfoCallback {
	final Radio97957 radio;
	final AudioItem item;

	Radio97957TrackInfoCallback(Radio97957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.infoTask = null;
		radio.pendingTrack = null;

		radio.trackTitle = item.title;

		// A null result blanks artist, album and year rather than leaving values from an earlier
		// track.
		if(trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
