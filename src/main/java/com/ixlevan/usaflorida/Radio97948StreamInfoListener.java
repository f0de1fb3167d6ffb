/*
 * Listener tied to one AudioItem: stream info that arrives goes to the owner's showTrackInfo
 * together with that item, while an error only records the URL, and only for certain codes.
 */
package com.ixlevan.usaflorida;

final class Radio97948StreamInfoListener implements StreamInfoTask.DataListener
{

   Radio97948StreamInfoListener(final Radio97948 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo2 trackInfo)
   {
      // Pairs the info with the item captured at construction.
      radio.showTrackInfo(item, trackInfo);
   }

   @Override
   public final void onError(final String url, final int errorCode)
   {
      // Only error codes -3 and -1 keep the url. Any other code leaves radio.lastBadUrl
      // unchanged.
      if(errorCode == -3 || errorCode == -1)
      {
         radio.lastBadUrl = url;
      }
   }

   final Radio97948 radio;
   final AudioItem item;
}
