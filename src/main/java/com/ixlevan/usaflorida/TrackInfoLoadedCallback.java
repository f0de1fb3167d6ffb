/*
 * Callback that finishes a track-info lookup for one AudioItem on an AndromoActivity. It clears
 * the pending task and item, copies the item's title and description, and takes artist, album and
 * year from the result, then shows the track-info dialog.
 */
package com.ixlevan.usaflorida;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final AndromoActivity owner;
  final AudioItem item;

  TrackInfoLoadedCallback(AndromoActivity activity, AudioItem track) {
    owner = activity;
    item  = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier track are not shown.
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
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
