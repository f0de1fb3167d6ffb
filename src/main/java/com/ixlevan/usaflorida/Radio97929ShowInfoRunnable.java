/*
 * Opens dialog 2 for an AudioItem using only the item's own title and description, with artist,
 * album, year and shoutcast set to empty strings. It closes dialog 3 first, calls access$5200 and
 * access$5400 before writing the fields and access$5000 after them, and sets showingTrackInfo just
 * before showDialog(2).
 */
package com.ixlevan.usaflorida;

final class Radio97929ShowInfoRunnable
        implements Runnable
//------------------------------------------------------------------------------
{
	final Radio97929 radio;
	final AudioItem item;

	Radio97929ShowInfoRunnable(Radio97929 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	//------------------------------------------------------------------------------
	@Override
	public final void run()
	//------------------------------------------------------------------------------
	{
		this.radio.removeDialog(3);
		Radio97929.access$5200(this.radio);
		Radio97929.access$5400(this.radio);

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";

		this.radio.trackInfoDescription = this.item.description;

		Radio97929.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
