/*
 * Runnable that closes dialog 3, clears and refreshes the activity's track info views, then fills
 * the fields from the item alone and shows dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97936RefreshRunnable implements Runnable {
	final Radio97936 owner;
	final AudioItem item;

	Radio97936RefreshRunnable(Radio97936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		this.owner.clearTrackInfo();
		this.owner.refreshTrackInfoViews();

		// Only title and description come from the item; artist, album, year and shoutcast are set
		// to empty strings.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";

		this.owner.trackInfoDescription = this.item.description;
		this.owner.fillTrackInfoFields();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
