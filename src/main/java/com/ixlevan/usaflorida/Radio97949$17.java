package com.ixlevan.usaflorida;

final class Radio97949$17
    implements Runnable
{

    final Radio97949 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio97949.access$5200(owner);
        Radio97949.access$5400(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio97949.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio97949$17(Radio97949 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }
}
