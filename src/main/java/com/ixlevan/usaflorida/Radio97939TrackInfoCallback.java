/*
 * Handles a track info lookup result for one item. It clears the activity's pending fetch and
 * dialog 3, then copies the item's title and description plus artist, album and year (blank when
 * the result is null), and shows dialog 2.
 */
package com.ixlevan.usaflorida;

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
		radio.fetchTask = null;
		radio.pendingTrackItem = null;
		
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

		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
