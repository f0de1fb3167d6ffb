package com.ixlevan.usaflorida;

final class Radio97961ShowInfoRunnable
    implements Runnable
{

    final Radio97961 radio;
    final AudioItem item;

    Radio97961ShowInfoRunnable(Radio97961 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This fills the same fields as the null-trackinfo case in Radio97961TrackInfoCallback.
        radio.removeDialog(3);
        Radio97961.access$5200(radio);
        // Here access$5400 runs before the fields are filled, not after as in Radio97961TrackInfoCallback.
        Radio97961.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97961.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
