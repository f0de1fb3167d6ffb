package com.ixlevan.usaflorida;

/**
 * Receives the stream info results for an audio item.
 */
final class Radio97964StreamInfoListener implements StreamInfoTask.DataListener
{
	final Radio97964 radio;
	final AudioItem audioItem;

	Radio97964StreamInfoListener( Radio97964 radio, AudioItem audioItem )
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo( TrackInfo2 trackInfo2 )
	{
		radio.showTrackInfo( audioItem, trackInfo2 );
	}

	@Override
	public void onError( String audioUrl, int err )
	{
		// Only codes -3 and -1 record the URL. All other codes are ignored.
		if( err == -3 || err == -1 )
			radio.lastHtmlUrl = audioUrl; // remember the URL for later use
	}
}
