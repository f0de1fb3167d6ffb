package com.ixlevan.usaflorida;

final class Radio97937$17 implements Runnable {
	final Radio97937 owner;
	final AudioItem item;
	
	Radio97937$17(Radio97937 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio97937.access$5200(owner);
		Radio97937.access$5400(owner);
		// No track info on this path, so every field except title and description is blanked to
		// clear earlier values.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio97937.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
