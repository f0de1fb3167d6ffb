/*
 * Callback that copies a received TrackInfo's artist, album and year into the owner's track
 * fields, takes title and description from the AudioItem, then shows the track info and refreshes
 * the owner's state.
 */
package com.ixlevan.usaflorida;

	final class TrackInfoReceiver implements TrackInfoCallback {
		final AudioItem item;
		final Radio97935 owner;
		
		TrackInfoReceiver(Radio97935 owner,AudioItem item) {
			this.owner = owner;
			this.item  = item;
		}

		@Override
		public  final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(3);
						
			owner.downloadCover();
			
			if(info != null) {
				owner.trackTitle       = item.title;
				owner.trackArtist      = info.artist;
				owner.trackAlbum       = info.album;
				owner.trackYear        = info.year;
				owner.trackShoutcast   ="";
				owner.trackDescription = item.description;							
			} else {
				owner.trackTitle       = item.title;
				owner.trackArtist      = "";
				owner.trackAlbum       = "";
				owner.trackYear        = "";
				owner.trackShoutcast   ="";
				owner.trackDescription = item.description;			
			}

			owner.showTrackInfo();
			owner.showingTrackInfo = true;
			owner.refreshTrackInfoState();
			owner.showDialog(2);
	    }
		
	}
