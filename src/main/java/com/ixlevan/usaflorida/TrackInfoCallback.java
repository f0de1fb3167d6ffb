package com.ixlevan.usaflorida;

/**
 * Receives the tags that AssetMetadataTask or StreamMetadataTask read, on the main thread.
 */
public interface TrackInfoCallback
{
   /**
    * info is null when the file could not be read.
    */
   void onTrackInfo(TrackInfo info);
}
