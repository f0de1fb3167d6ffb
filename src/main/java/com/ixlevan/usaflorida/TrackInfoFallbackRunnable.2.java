package com.ixlevan.usaflorida;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Radio97965 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio97965 radio, AudioItem audioItem)
    {
        super();
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissDialog();
        owner.handler.removeCallbacks(owner.trackInfoErrorRunnable);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.createTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
