/*
 * Shows dialog 2 for an item with only its own title and description: dialog 3 is removed,
 * metadataTask and pendingTrack are cleared, and artist, album, year and shoutcast are blanked
 * before showingTrackInfo is set.
 */
package com.ixlevan.usaflorida;

final class Radio97962ShowInfoRunnable implements Runnable
{
	final AudioItem item;
	
	Radio97962ShowInfoRunnable(Radio97962 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
	
	final Radio97962 radio;
	
	@Override
	public final void run()
	{
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
