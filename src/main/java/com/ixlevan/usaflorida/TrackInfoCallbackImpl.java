/*
 * Handles fetched track details for an item. It removes dialog 3 and clears the radio's pending
 * task and item, then shows dialog 2 with the item's title and description. Artist, album and year
 * come from info, or are left blank when info is null; the Shoutcast field is always blank.
 */
package com.ixlevan.usaflorida;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Radio97932 radio;
    final AudioItem item;

    TrackInfoCallbackImpl(Radio97932 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
