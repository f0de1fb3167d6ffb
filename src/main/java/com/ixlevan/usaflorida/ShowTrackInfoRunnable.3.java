/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, with artist, album,
 * year and shoutcast left blank, then removes dialog 3 and shows dialog 2.
 */
package com.ixlevan.usaflorida;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio97930 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio97930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetTrackInfo();

		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.applyTrackInfo();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
