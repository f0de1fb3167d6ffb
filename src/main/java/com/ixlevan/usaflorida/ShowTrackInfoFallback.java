/*
 * Runnable that fills the owner's track fields from the AudioItem alone, blanking artist, album,
 * year and shoutcast, then shows the info and sets showingTrackInfo.
 */
package com.ixlevan.usaflorida;

	final class ShowTrackInfoFallback implements Runnable {
		final AudioItem item;
		final Radio97935 owner;
		
		ShowTrackInfoFallback(Radio97935 owner,AudioItem item) {
				this.owner = owner;
				this.item  = item;
		}

		@Override
		public final void run() {
			
			owner.removeDialog(3);
			
			owner.downloadCover();
			// Runs before the fields below are set, unlike in TrackInfoReceiver.
			owner.refreshTrackInfoState();
			
			owner.trackTitle       = item.title;
			owner.trackArtist      = "";
			owner.trackAlbum       = "";
			owner.trackYear        = "";
			owner.trackShoutcast   ="";
			owner.trackDescription = item.description;		
			
			owner.showTrackInfo();
			owner.showingTrackInfo = true;
			owner.showDialog(2);			
		}		
	}
