package com.ixlevan.usaflorida;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as the AssetFileDescriptor that AssetManager.openFd returned.
 * The descriptor is closed when the tags are read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
   private final TrackInfoCallback callback;

   public AssetMetadataTask(TrackInfoCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
   {
      AssetFileDescriptor descriptor = descriptors[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try
      {
         retriever.setDataSource(descriptor.getFileDescriptor(),
            descriptor.getStartOffset(), descriptor.getLength());

         return new TrackInfo(retriever);
      }
      catch (RuntimeException e)
      {
         // setDataSource throws when the asset is not a media file it can read.
         return null;
      }
      finally
      {
         try
         {
            retriever.release();
            descriptor.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }

   @Override
   protected void onPostExecute(TrackInfo info)
   {
      callback.onTrackInfo(info);
   }
}
