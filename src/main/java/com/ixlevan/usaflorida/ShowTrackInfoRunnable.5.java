/*
 * Resets the player's track-info state, removes dialog 3, and shows dialog 2 with only this item's
 * title and description, clearing the artist, album, year and shoutcast fields.
 */
package com.ixlevan.usaflorida;

final class ShowTrackInfoRunnable implements Runnable
{
  ShowTrackInfoRunnable(Radio97966 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.updateNowPlayingUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
  }
	private final Radio97966 radio;
	private final AudioItem item;
}
