/*
 * Shows dialog 2 for an AudioItem without fetched metadata. It closes dialog 3 and runs
 * clearTrackInfoState and prepareTrackInfoDialog, then sets the title and description from the
 * item and blanks the other fields. It runs updateTrackInfoDisplay before setting
 * showingTrackInfo.
 */
package com.ixlevan.usaflorida;

final class Radio97951ShowInfoRunnable implements Runnable
{
    final Radio97951 radio;
    final AudioItem item;

    Radio97951ShowInfoRunnable(Radio97951 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio97951.clearTrackInfoState(radio);
        Radio97951.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97951.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
