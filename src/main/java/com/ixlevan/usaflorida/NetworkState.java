package com.ixlevan.usaflorida;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network check behind the audio cache: queued downloads go ahead while any network is
 * connected. The check takes no context, so it reads the connectivity service through the
 * application of the running process.
 */
public class NetworkState
{
   public static boolean isDownloadAllowed()
   {
      NetworkInfo info = getActiveNetworkInfo();

      return (info != null) && info.isConnected();
   }

   /**
    * Null when the process has no application yet or no connectivity service.
    */
   private static NetworkInfo getActiveNetworkInfo()
   {
      Context context;

      try
      {
         context = (Context) Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null);
      }
      catch (ReflectiveOperationException e)
      {
         return null;
      }

      if (context == null)
      {
         return null;
      }

      ConnectivityManager connectivityManager =
         (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
   }
}
