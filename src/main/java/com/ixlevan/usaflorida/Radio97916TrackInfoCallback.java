/*
 * Fills Radio97916's track-info fields from a TrackInfo lookup result for one item and opens
 * dialog 2; the title and description always come from the item itself.
 */
package com.ixlevan.usaflorida;

final class Radio97916TrackInfoCallback implements TrackInfoCallback {
	final Radio97916 radio;
	final AudioItem item;

	Radio97916TrackInfoCallback(Radio97916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		// pendingTask and pendingTrack are cleared so the finished lookup is no longer held.
		this.radio.pendingTask = null;
		this.radio.pendingTrack = null;
		this.radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than leaving values from an earlier
		// lookup in the shared fields.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
