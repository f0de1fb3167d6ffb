/*
 * Hands one item's status page result from StreamInfoTask to showTrackInfo, null on failure. Just
 * before that null, onError keeps the stream URL in lastFailedUrl for codes -3 and -1.
 */
package com.ixlevan.usaflorida;

final class Radio97966StreamInfoListener implements StreamInfoTask.DataListener {
  Radio97966StreamInfoListener(Radio97966 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo2 currentTrackInfo) {
    radio.showTrackInfo(item, currentTrackInfo);
  }

  @Override
  public final void onError(final String urlBeingRead, final int error) {
    if (error == -3 || error == -1) {
      radio.lastFailedUrl = urlBeingRead;
    }
  }
  private final Radio97966 radio;
  private final AudioItem item;
}
