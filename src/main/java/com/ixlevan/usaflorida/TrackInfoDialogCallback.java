package com.ixlevan.usaflorida;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Radio97965 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Radio97965 radio, AudioItem audioItem)
    {
        super();
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo result)
    {
        // The pending error runnable is removed further down, so its toast never follows this
        // dialog.
        owner.removeDialog(3);
        owner.dismissDialog();
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // kept from a previous track.
        if (result != null)
        {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";

        owner.trackDescription = item.description;
        owner.createTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.handler.removeCallbacks(owner.trackInfoErrorRunnable);
        owner.showDialog(2);
    }
}
