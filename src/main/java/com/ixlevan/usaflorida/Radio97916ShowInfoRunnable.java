/*
 * Opens dialog 2 on Radio97916 for a track with only its title and description, blanking artist,
 * album, year and shoutcast so an earlier track's values don't carry over.
 */
package com.ixlevan.usaflorida;

final class Radio97916ShowInfoRunnable implements Runnable {
	final Radio97916 radio;
	final AudioItem item;

	Radio97916ShowInfoRunnable(Radio97916 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Clearing pendingTask and pendingTrack marks the lookup as finished before the dialog
		// opens.
		this.radio.pendingTask = null;
		this.radio.pendingTrack = null;
		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
