/*
 * Turns a finished TrackInfo lookup into dialog 2. It closes dialog 3 and sets infoTask and
 * trackInfoItem to null, then fills the trackInfo fields from the item and the result. It sets
 * showingTrackInfo before calling showDialog(2).
 */
package com.ixlevan.usaflorida;

final class Radio97929TrackInfoCallback
   implements TrackInfoCallback
//------------------------------------------
{
	final Radio97929 radio;
	final AudioItem item;

	Radio97929TrackInfoCallback(Radio97929 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	//------------------------------------------------------------------------------
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	//------------------------------------------------------------------------------
	{
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with empty artist, album and year; the title and
		// description always come from the item.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";

		this.radio.trackInfoDescription = this.item.description;

		this.radio.showingTrackInfo = true;

		this.radio.showDialog(2);
	}
}
