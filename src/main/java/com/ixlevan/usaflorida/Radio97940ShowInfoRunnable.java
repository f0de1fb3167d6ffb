/*
 * Shows dialog 2 for an AudioItem without any fetched metadata. After closing dialog 3 it calls
 * resetTrackInfo and saveScrollPosition, and sets the title and description from the item with the
 * other fields empty. It then calls refreshTrackInfoViews and sets trackInfoShowing before
 * showDialog.
 */
package com.ixlevan.usaflorida;

final class Radio97940ShowInfoRunnable implements Runnable {
	final Radio97940 radio;
	final AudioItem item;

	Radio97940ShowInfoRunnable(Radio97940 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
    {
        radio.removeDialog(3);
        Radio97940.resetTrackInfo(radio);

        Radio97940.saveScrollPosition(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio97940.refreshTrackInfoViews(radio);

        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
};
