/*
 * Closes the owner's dialog 3, then fills the track-info fields from this audio item alone, with
 * title and description taken from the item and artist, album, year and shoutcast blank, and shows
 * dialog 2.
 */
package com.ixlevan.usaflorida;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	final Radio97945 owner;
	final AudioItem item;
	
	ShowEmptyTrackInfoRunnable(Radio97945 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfoFields();
		this.owner.prepareTrackInfoDialog();			
		this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = ""; 
        this.owner.trackInfoAlbum = ""; 
        this.owner.trackInfoYear = ""; 
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;			
        // Runs only after all six fields are assigned, so it sees the final values.
        this.owner.refreshTrackInfoFields();			
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
	}
}
