package com.ixlevan.usaflorida;

final class Radio97951TrackInfoCallback implements TrackInfoCallback
{
    final Radio97951 radio;
    final AudioItem item;

    Radio97951TrackInfoCallback(Radio97951 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings. Title and description
        // always come from the item.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // The dialog is prepared only after every field has been set.
        radio.showDialog(2);
    }
}
