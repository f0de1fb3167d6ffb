/*
 * A callback that takes the TrackInfo result for one AudioItem. It clears the pending task and
 * item and removes dialog 3. It copies artist, album and year from the info, or empty strings when
 * the info is null, then opens dialog 2.
 */
package com.ixlevan.usaflorida;

final class TrackInfoResultHandler implements TrackInfoCallback {
	final Radio97915 radio;
	
	final AudioItem item;

	TrackInfoResultHandler(Radio97915 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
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
