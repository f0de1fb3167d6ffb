package com.ixlevan.usaflorida;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its URL (http or https) or by its path on the device.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo>
{
   private final TrackInfoCallback callback;

   public StreamMetadataTask(TrackInfoCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(String... uris)
   {
      String uri = uris[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try
      {
         if (uri.startsWith("http://") || uri.startsWith("https://"))
         {
            retriever.setDataSource(uri, new HashMap<String, String>());
         }
         else
         {
            retriever.setDataSource(uri);
         }

         return new TrackInfo(retriever);
      }
      catch (RuntimeException e)
      {
         // setDataSource throws when the file cannot be reached or is not a media file.
         return null;
      }
      finally
      {
         try
         {
            retriever.release();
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
