/*
 * Handles a finished TrackInfo lookup. It closes dialog 3 and sets trackInfoTask and trackInfoItem
 * to null before writing the track info fields, so both are null by the time dialog 2 opens. It
 * sets showingTrackInfo just before showDialog(2).
 */
package com.ixlevan.usaflorida;

final class Radio97951TrackInfoCallback implements TrackInfoCallback
{
    final Radio97951 radio;
    final AudioItem item;

    Radio97951TrackInfoCallback(Radio97951 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings. Title and description
        // always come from the item.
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
        // The shoutcast field is cleared on every call, so a value left from an earlier dialog
        // never appears for this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
