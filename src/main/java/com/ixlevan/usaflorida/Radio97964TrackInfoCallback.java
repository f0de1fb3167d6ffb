package com.ixlevan.usaflorida;

/**
 * Fills the track info fields for an audio item and shows the track info dialog.
 */
final class Radio97964TrackInfoCallback implements TrackInfoCallback
{
	final Radio97964 radio;
	final AudioItem audioItem;

	Radio97964TrackInfoCallback( Radio97964 radio, AudioItem audioItem )
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	// trackInfo may be null, in which case artist, album and year are left empty
	@Override
	public void onTrackInfo( TrackInfo trackInfo )
	{
		// Dialog 3 is removed before dialog 2 is shown, so both never show at once.
		radio.removeDialog( 3 );
		radio.infoTask = null;
		radio.pendingTrack = null;

		// Title and description always come from the audio item, never from trackInfo.
		radio.trackInfoTitle = audioItem.title;

		if( trackInfo != null )
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
			
		// Always cleared, so a value left from an earlier item is not shown.
		radio.trackInfoShoutcast = ""; 

		radio.trackInfoDescription = audioItem.description;

		// Set before showDialog, so the flag is already true when dialog 2 is built.
		radio.showingTrackInfo = true;

		radio.showDialog( 2 );
	}
}
