package com.ixlevan.usaflorida;

/**
 * Shows the item's title and description with every other track info field empty.
 */
final class Radio97929ShowInfoRunnable
        implements Runnable
//------------------------------------------------------------------------------
{
	final Radio97929 this$0;
	final AudioItem item;

	Radio97929ShowInfoRunnable(Radio97929 radio, AudioItem paramAudioItem)
	{
		this.this$0 = radio;
		this.item = paramAudioItem;
	}

	//------------------------------------------------------------------------------
	@Override
	public final void run()
	//------------------------------------------------------------------------------
	{
		Radio97929 outerclass = this.this$0;
		outerclass.removeDialog(3);
		Radio97929.access$5200(this.this$0);
		// Here access$5400 runs before the fields are set, while the callback variant runs it
		// after.
		Radio97929.access$5400(this.this$0);

		AudioItem item = this.item;
		String audiodescr = item.title;
		this.this$0.trackInfoTitle = audiodescr;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";

		String audiodescr2 = item.description;

		Radio97929 outerclass2 = this.this$0;
		outerclass2.trackInfoDescription = audiodescr2;

		Radio97929.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		// showingTrackInfo is set before showDialog(2), as in the callback variant.
		outerclass2.showDialog(2);
	}
}
