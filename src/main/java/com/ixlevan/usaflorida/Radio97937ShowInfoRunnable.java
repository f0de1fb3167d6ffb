/*
 * Shows dialog 2 for an AudioItem from its title and description alone. It closes dialog 3, sets
 * pendingTask and pendingItem to null, and blanks artist, album, year and shoutcast before setting
 * showingTrackInfo.
 */
package com.ixlevan.usaflorida;

final class Radio97937ShowInfoRunnable implements Runnable {
	final Radio97937 owner;
	final AudioItem item;
	
	Radio97937ShowInfoRunnable(Radio97937 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
