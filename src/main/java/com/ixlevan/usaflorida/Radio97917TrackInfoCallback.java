/*
 * Receives a TrackInfo lookup result for one item on Radio97917, copies it into the radio's
 * track-info fields and opens dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97917TrackInfoCallback
	implements TrackInfoCallback
{
	final AudioItem item;
	final Radio97917 radio;

	Radio97917TrackInfoCallback(Radio97917 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		// pendingTask and pendingItem are cleared before the dialog, ending this lookup.
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = this.item.title;
		// A null trackinfo gives empty artist, album and year; the title and description still
		// come from the item.
		if (null != trackinfo)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
