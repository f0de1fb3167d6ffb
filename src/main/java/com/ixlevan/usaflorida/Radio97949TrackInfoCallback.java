/*
 * Handles a finished track info lookup for one AudioItem and shows the result in dialog 2. Title
 * and description come from the item, artist, album and year come from the result, or are empty
 * strings when the result is null, and the shoutcast field is always emptied.
 */
package com.ixlevan.usaflorida;

final class Radio97949TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio97949 owner;
    final AudioItem item;

    Radio97949TrackInfoCallback(Radio97949 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled in and dialog 2 is shown.
        owner.removeDialog(3);
        Radio97949.access$5200(owner);
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field has been assigned.
        Radio97949.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio97949.access$5400(owner);
        owner.showDialog(2);
    }
}
