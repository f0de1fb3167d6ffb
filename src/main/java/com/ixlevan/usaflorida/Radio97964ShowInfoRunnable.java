package com.ixlevan.usaflorida;

/**
 * Shows the track info dialog for an audio item without artist, album or year.
 */
final class Radio97964ShowInfoRunnable implements Runnable
{
	final Radio97964 radio;
	final AudioItem audioItem;

	Radio97964ShowInfoRunnable( Radio97964 radio, AudioItem audioItem )
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public void run() 
	{
		radio.removeDialog( 3 );
		radio.infoTask = null;
		radio.pendingTrack = null;

		radio.trackInfoTitle = audioItem.title;
		// All four fields are cleared, so values from an earlier item do not show.
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = audioItem.description;

		// Set before showDialog, as in the track info callback.
		radio.showingTrackInfo = true;

		radio.showDialog( 2 );
	}
}
