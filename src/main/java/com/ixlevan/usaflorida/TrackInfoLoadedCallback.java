package com.ixlevan.usaflorida;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio97923 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio97923 activity, AudioItem nowPlaying) {
    owner = activity;
    item  = nowPlaying;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.saveListState();
    owner.trackInfoTitle = item.title;
    // With no track info, artist, album and year are blanked, so values from the previous track
    // are not shown.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum  = trackInfo.album;
      owner.trackInfoYear   = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum  = "";
      owner.trackInfoYear   = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateNowPlayingUi();
    // All fields are set before showDialog, so the dialog reads the current track's values.
    owner.showingTrackInfo = true;
    owner.restoreScrollPosition();
    owner.showDialog(2);
  }
}
