/*
 * Copies a TrackInfo lookup result for one item into Radio97921's track-info fields, clears the
 * pending lookup and opens dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97921TrackInfoCallback implements TrackInfoCallback {

	final Radio97921 owner;
	
	final AudioItem item;
	
	Radio97921TrackInfoCallback(Radio97921 owner, AudioItem ai) {
		this.owner = owner;
		item = ai;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {
		
		owner.removeDialog(3);	
			
		owner.pendingTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;

		// With a null ti, artist, album and year become empty strings; title and description come
		// from the item either way.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}		
	
}
