/*
 * Removes dialog 3 and resets Radio97957's dialogs and playback readiness. Then it fills the track
 * fields from the AudioItem alone, blanking the stream text too, and starts setTrackInfoAsync
 * before setting showingTrackInfo and showing dialog 2.
 */
package com.ixlevan.usaflorida;

/**
 * Shows the track info dialog without artist, album and year.
 */
final class Radio97957ShowInfoRunnable implements Runnable {
	final Radio97957 radio;
	final AudioItem item;

	Radio97957ShowInfoRunnable(Radio97957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.reallyShowDialogs();

		radio.readyToPlay();

		radio.trackTitle = item.title;

		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.setTrackInfoAsync();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
