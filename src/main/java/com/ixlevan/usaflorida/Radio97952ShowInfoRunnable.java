/*
 * Shows dialog 2 for an AudioItem from its title and description only. It closes dialog 3 and
 * calls access$5200 and access$5400, and access$5000 runs after the field writes and before
 * showingTrackInfo is set.
 */
package com.ixlevan.usaflorida;

final class Radio97952ShowInfoRunnable
	implements Runnable
{

	Radio97952ShowInfoRunnable(Radio97952 activity, AudioItem item)
	{
		radio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio97952.access$5200(radio);
		Radio97952.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio97952.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio97952 radio;
	final AudioItem item;
}
