/*
 * Opens dialog 2 on Radio97917 for an item without looked-up metadata: dialog 3 goes, the pending
 * task and item are cleared, and only title and description are filled.
 */
package com.ixlevan.usaflorida;

final class Radio97917ShowInfoRunnable
	implements Runnable
{
	final AudioItem item;
	final Radio97917 radio;

	Radio97917ShowInfoRunnable(Radio97917 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked because the radio's fields are shared
		// across tracks.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
