/*
 * Takes one item's track info lookup result, clears the pending metadata task and track, fills the
 * radio's track info fields and opens dialog 2, even when the result is null.
 */
package com.ixlevan.usaflorida;

final class Radio97962TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	
	Radio97962TrackInfoCallback(Radio97962 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
	
	final Radio97962 radio;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        // Removes dialog 3, fills the track info fields from item and the lookup result, then
        // shows dialog 2.
        radio.removeDialog(3);
        // Task and pending track are cleared whether or not a result came back.
        radio.metadataTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result blanks artist, album and year, so an earlier track's values do not
            // show.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The flag is set before showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
