/*
 * For the AudioItem fixed at construction, it removes dialog 3 and opens dialog 2 with the
 * activity's title and description taken from the item and artist, album, year and Shoutcast
 * emptied, calling three activity methods along the way.
 */
package com.ixlevan.usaflorida;

final class Radio97913ShowInfoRunnable implements Runnable
{
    final Radio97913 activity;
    final AudioItem item;

    Radio97913ShowInfoRunnable(Radio97913 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pauseForTrackInfo();
        // This matches the null-result path of Radio97913TrackInfoCallback, except that updateTrackInfoDialog
        // runs before the fields below are reset.
        activity.updateTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.playOrQueueNextSong();
        // Set before showDialog(2), so the flag is already true when dialog 2 is created or shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
