/*
 * Runnable that shows track details for one AudioItem on its Radio97923 owner, using only the
 * item's title and description and clearing the artist, album, year and shoutcast fields. It saves
 * and restores the list's scroll state, refreshes the now-playing UI and sets showingTrackInfo
 * before showing the dialog.
 */
package com.ixlevan.usaflorida;

final class ShowTrackInfoRunnable implements Runnable {
  final Radio97923 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio97923 activity, AudioItem nowPlaying) {
    owner = activity;
    item  = nowPlaying;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.saveListState();
    owner.restoreScrollPosition();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum  = "";
    owner.trackInfoYear   = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateNowPlayingUi();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
