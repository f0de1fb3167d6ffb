/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * the shoutcast field blanked, after dismissing dialog 3 and resetting the track info views.
 */
package com.ixlevan.usaflorida;

final class Radio97939TrackInfoRunnable implements Runnable {
	
	final Radio97939 radio;
	final AudioItem item;
	
	Radio97939TrackInfoRunnable(Radio97939 radio,
							  AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
        Radio97939.hideTrackInfoViews(radio);
        Radio97939.prepareTrackInfoDialog(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio97939.updateTrackInfoViews(radio);
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
