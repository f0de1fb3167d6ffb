package com.ixlevan.usaflorida;

/**
 * Fills the activity's track info fields from the item and the fetched info, then shows dialog 2.
 */
final class Radio97929TrackInfoCallback
   implements TrackInfoCallback
//------------------------------------------
{
	final Radio97929 this$0;
	final AudioItem item;

	Radio97929TrackInfoCallback(Radio97929 radio, AudioItem paramAudioItem)
	{
		this.this$0 = radio;
		this.item = paramAudioItem;
	}

	//------------------------------------------------------------------------------
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	//------------------------------------------------------------------------------
	{
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.trackInfoItem = null;
		// Title and description always come from the item, whatever the callback returns.
		this.this$0.trackInfoTitle = this.item.title;

		// A null result still shows the dialog, with artist, album and year set to empty.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";

		AudioItem item = this.item;
		String audiodescr = item.description;
		this.this$0.trackInfoDescription = audiodescr;

		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
	}
}
