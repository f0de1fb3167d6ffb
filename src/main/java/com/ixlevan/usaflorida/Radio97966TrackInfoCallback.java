/*
 * Takes one item's track info lookup result, clears the pending task and item, fills the track
 * info fields, refreshes the now playing UI, then opens dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97966TrackInfoCallback implements TrackInfoCallback
{
  Radio97966TrackInfoCallback(Radio97966 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * A null trackInfo blanks artist, album and year rather than keeping the previous track's
   * values.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.metadataTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.title;
    
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    // Shoutcast is blank on every result; title and description always come from the item, never
    // the lookup.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showingTrackInfo = true;
    // The UI is refreshed after every field is set and before dialog 2 opens.
    radio.updateNowPlayingUi();
    radio.showDialog(2);
  }
  private final Radio97966 radio;
  private final AudioItem item;
}
