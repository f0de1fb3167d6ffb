/*
 * When a TrackInfo result arrives, removes dialog 3, clears the owner's pending task and track,
 * copies the item's title and description and the result's artist, album and year into the owner,
 * then shows dialog 2. A null result still shows it, with those three fields blank.
 */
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
    public final void onTrackInfo(final TrackInfo result)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        if (result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
