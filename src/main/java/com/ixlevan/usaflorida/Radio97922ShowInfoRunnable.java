/*
 * Opens dialog 2 on Radio97922 for an item, with only its title and description and blank artist,
 * album, year and shoutcast.
 */
package com.ixlevan.usaflorida;

final class Radio97922ShowInfoRunnable
    implements Runnable
{

    public final void run()
    {
        owner.removeDialog(3);
        // These two owner calls run after dialog 3 is removed and before the fields are set;
        // access$5000 follows once they are all filled.
        Radio97922.access$5200(owner);
        Radio97922.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio97922.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio97922ShowInfoRunnable(Radio97922 radio, AudioItem item)
    {
        this.item = item;
        owner = radio;
    }

    final Radio97922 owner;
    final AudioItem item;
}
