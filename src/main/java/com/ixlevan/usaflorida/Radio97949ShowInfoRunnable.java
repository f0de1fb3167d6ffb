/*
 * Opens dialog 2 for an item that has no fetched details. Dialog 3 is removed, the owner's pending
 * item and task are cleared, and only the title and description are taken from the item; every
 * other field is blank.
 */
package com.ixlevan.usaflorida;

final class Radio97949ShowInfoRunnable
    implements Runnable
{

    final Radio97949 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.gettingTrackInfoItem = null;
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio97949ShowInfoRunnable(Radio97949 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
