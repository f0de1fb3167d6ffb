/*
 * Fills the track-info fields of a Radio97956 from an AudioItem, keeping only the title and
 * description and blanking the rest, after closing dialog 3 and calling two helpers; it then shows
 * dialog 2.
 */
package com.ixlevan.usaflorida;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio97956 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio97956 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio97956.access$5200(radio);
		Radio97956.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio97956.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
