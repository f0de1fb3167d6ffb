package com.ixlevan.usaflorida;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The station name that share texts fall back to when no track gives any text.
 */
public class StationNames
{
   /**
    * The string resource that names the station: the label the manifest gives the activity, or
    * the application's label when the activity has none.
    */
   public static int getDefaultId(Context context)
   {
      int labelRes;

      try
      {
         ActivityInfo info = context.getPackageManager().getActivityInfo(
            new ComponentName(context, context.getClass()), 0);

         labelRes = info.labelRes;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         labelRes = 0;
      }

      if (labelRes == 0)
      {
         labelRes = context.getApplicationInfo().labelRes;
      }

      return labelRes;
   }

   /**
    * The station name for an id from getDefaultId.
    */
   public static String getName(Context context, int id)
   {
      return context.getString(id);
   }
}
