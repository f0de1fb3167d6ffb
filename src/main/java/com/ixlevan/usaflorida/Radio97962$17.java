package com.ixlevan.usaflorida;

final class Radio97962$17 implements Runnable
{
	final AudioItem item;
	
	Radio97962$17(Radio97962 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
	
	final Radio97962 radio;
	
	@Override
	public final void run()
	{
        // Shows dialog 2 with only the item's title and description; every other field is cleared
        // so nothing from an earlier track remains.
        radio.removeDialog(3);
        Radio97962.access$5200(radio);
        Radio97962.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97962.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
