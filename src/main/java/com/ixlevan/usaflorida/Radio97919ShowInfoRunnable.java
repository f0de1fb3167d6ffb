/*
 * For the AudioItem fixed at construction, it removes dialog 3, drops pendingTask and pendingItem,
 * then opens dialog 2 showing only the item's title and description, with artist, year, album and
 * Shoutcast emptied.
 */
package com.ixlevan.usaflorida;

	final class Radio97919ShowInfoRunnable implements Runnable {
		@Override
		public final void run() {
			this.radio.removeDialog(3);
			this.radio.pendingTask = null;
			this.radio.pendingItem = null;
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
		Radio97919ShowInfoRunnable(Radio97919 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		private final AudioItem item;
		final Radio97919 radio;
	}
