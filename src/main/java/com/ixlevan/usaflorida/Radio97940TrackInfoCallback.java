/*
 * Handles a finished TrackInfo lookup. It closes dialog 3, sets infoTask and pendingItem to null,
 * and fills the track info fields, with empty artist, album and year when the result is null. It
 * then sets showingTrackInfo and calls saveScrollPosition before showDialog(2).
 */
package com.ixlevan.usaflorida;

final class Radio97940TrackInfoCallback implements TrackInfoCallback {
	final Radio97940 radio;
	final AudioItem item;

	Radio97940TrackInfoCallback(Radio97940 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
	
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
	
		radio.showingTrackInfo = true;
		radio.saveScrollPosition();
		radio.showDialog(2);
	}
};
