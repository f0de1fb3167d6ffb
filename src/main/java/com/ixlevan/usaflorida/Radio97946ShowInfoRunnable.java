/*
 * Opens dialog 2 for an AudioItem from its title and description only. It closes dialog 3 and
 * calls access$5200 and access$5400 before the field writes and access$5000 after them. It then
 * sets showingTrackInfo.
 */
package com.ixlevan.usaflorida;

final class Radio97946ShowInfoRunnable implements Runnable {
	final Radio97946 owner;
	final AudioItem item;

	Radio97946ShowInfoRunnable(Radio97946 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio97946.access$5200(this.owner);
		Radio97946.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio97946.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
