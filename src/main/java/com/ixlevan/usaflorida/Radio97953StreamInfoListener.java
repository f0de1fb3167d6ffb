/*
 * Passes one item's StreamInfoTask result to the radio's showTrackInfo, null included on failure;
 * onError runs just before that null and may keep the stream URL that was asked in lastBadUrl.
 */
package com.ixlevan.usaflorida;

final class Radio97953StreamInfoListener implements StreamInfoTask.DataListener {
   final Radio97953 radio;
   final AudioItem item;

   Radio97953StreamInfoListener(Radio97953 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      this.radio.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String url, int code) {
      // Only error codes -3 and -1 keep the URL; other codes are dropped.
      if(code == -3 || code == -1) {
         // In StreamInfoTask, -3 is a server with no status page and -1 an answer that was not
         // one; -2, a fetch that failed, leaves lastBadUrl as it was.
         this.radio.lastBadUrl = url;
      }

   }
}
