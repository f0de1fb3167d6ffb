package com.ixlevan.usaflorida;

final class Radio97913TrackInfoCallback implements TrackInfoCallback
{
    final Radio97913 activity;
    final AudioItem item;

    Radio97913TrackInfoCallback(Radio97913 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown. All fields are set before showDialog(2) reads them.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
