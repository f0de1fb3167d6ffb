package com.ixlevan.usaflorida;

final class TrackInfoLoadedCallback implements TrackTagsListener {
    final Radio97947 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio97947 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags tags) {
        radio.removeDialog(3);
        Radio97947.stopProgressRunner(radio);
        radio.trackInfoTitle = item.title;
        // Null tags leave the artist, album and year fields as empty strings rather than null
        // before dialog 2 is shown.
        if (tags != null) {
            radio.trackInfoArtist = tags.artist;
            radio.trackInfoAlbum = tags.album;
            radio.trackInfoYear = tags.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared so Shoutcast text from an earlier stream does not show up with this track.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97947.checkShowTrackInfoImages(radio);
        radio.showingTrackInfo = true;
        Radio97947.updateAlbumAndTrackName(radio);
        radio.showDialog(2);
    }
}
