/*
 * Handles a finished TrackInfo lookup. It closes dialog 3, sets trackInfoTask and pendingTrackItem
 * to null, and fills the track info fields, with empty artist, album and year when the result is
 * null. It then shows dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97952TrackInfoCallback
	implements TrackInfoCallback
{

	Radio97952TrackInfoCallback(Radio97952 activity, AudioItem item)
	{
		radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio97952 radio;
	final AudioItem item;
}
