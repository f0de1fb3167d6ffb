package com.ixlevan.usaflorida;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file or asset, as read by AssetMetadataTask and StreamMetadataTask. A tag
 * the file does not hold is null.
 */
public class TrackInfo
{
   public final String artist;
   public final String album;
   public final String year;

   /**
    * Reads the tags from a retriever whose data source is already set.
    */
   TrackInfo(MediaMetadataRetriever retriever)
   {
      artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
   }
}
