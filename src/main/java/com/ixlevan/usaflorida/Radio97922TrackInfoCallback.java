/*
 * Takes the result of a track info lookup for the item captured at construction, fills the
 * activity's six track info fields and opens dialog 2. Title and description come from the item,
 * not the lookup result.
 */
package com.ixlevan.usaflorida;

final class Radio97922TrackInfoCallback
    implements TrackInfoCallback
{

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Both pending references are set to null before any field is filled, so neither still
        // points at the finished lookup once dialog 2 opens.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio97922TrackInfoCallback(Radio97922 radio, AudioItem item)
    {
        this.item = item;
        owner = radio;
    }

    final Radio97922 owner;
    final AudioItem item;
}
