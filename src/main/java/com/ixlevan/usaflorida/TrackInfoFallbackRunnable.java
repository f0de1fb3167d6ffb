/*
 * A Runnable that clears the activity's pending info task and item and removes dialog 3. It then
 * fills the track-info fields with the item's values and empty artist, album, year and shoutcast
 * values, sets showingTrackInfo, and shows dialog 2.
 */
package com.ixlevan.usaflorida;

/*
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final AndromoActivity radio;
	
	final AudioItem item;
	
	TrackInfoFallbackRunnable(AndromoActivity radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
