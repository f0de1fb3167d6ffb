/*
 * Finishes one item's track info lookup on Radio97961: dialog 3 is removed, pendingTask and
 * pendingTrackItem are cleared, and the trackInfo fields are set from the item and the result
 * before showingTrackInfo and dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97961TrackInfoCallback implements TrackInfoCallback
{

    final Radio97961 radio;
    final AudioItem item;

    Radio97961TrackInfoCallback(Radio97961 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // Without a result, artist, album and year are blanked; title and description always come
        // from the item.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
