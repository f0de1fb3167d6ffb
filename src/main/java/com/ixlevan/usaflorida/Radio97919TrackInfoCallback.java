/*
 * Takes a track info lookup's result for the AudioItem fixed at construction, clears the
 * activity's pendingTask and pendingItem, fills its track-info fields and opens dialog 2.
 */
package com.ixlevan.usaflorida;

	final class Radio97919TrackInfoCallback implements TrackInfoCallback {
		private final AudioItem item;
		Radio97919TrackInfoCallback(Radio97919 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			
			this.radio.removeDialog(3);
			
			this.radio.pendingTask = null;
			this.radio.pendingItem = null;
			
			this.radio.trackInfoTitle = this.item.title;
			// A null result still opens dialog 2, with artist, year and album emptied rather than
			// left over from an earlier track.
			if (trackInfo != null) {
				this.radio.trackInfoArtist = trackInfo.artist;
				this.radio.trackInfoYear = trackInfo.year;
				this.radio.trackInfoAlbum = trackInfo.album;
			} else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoYear = "";
				this.radio.trackInfoAlbum = "";
			}
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
		final Radio97919 radio;
	}
