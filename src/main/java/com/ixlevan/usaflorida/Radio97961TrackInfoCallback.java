package com.ixlevan.usaflorida;

final class Radio97961TrackInfoCallback implements TrackInfoCallback
{

    final Radio97961 radio;
    final AudioItem item;

    Radio97961TrackInfoCallback(Radio97961 radio97961, AudioItem audioitem)
    {
        super();
        radio = radio97961;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // do not show.
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // showingTrackInfo is set before dialog 2 opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
