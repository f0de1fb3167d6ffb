/*
 * Opens dialog 2 on Radio97921 for an item whose metadata is not looked up: dialog 3 goes, the
 * pending lookup is cleared, and only title and description are kept.
 */
package com.ixlevan.usaflorida;

final class Radio97921ShowInfoRunnable implements Runnable {

	final Radio97921 owner;
	
	final AudioItem item;
	
	Radio97921ShowInfoRunnable(Radio97921 owner, AudioItem ai) {
		this.owner = owner;
		item = ai;
	}
	@Override
	public void run() {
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
