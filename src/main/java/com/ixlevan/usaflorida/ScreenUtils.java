package com.ixlevan.usaflorida;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils
{
   public static boolean isLandscape(Context context)
   {
      return context.getResources().getConfiguration().orientation ==
         Configuration.ORIENTATION_LANDSCAPE;
   }

   /**
    * The screen's width when held upright, that is its shorter side, in pixels. In landscape it is
    * the width that ColumnGridLayoutManager keeps its items close to.
    */
   public static int getScreenWidth(Context context)
   {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();

      return Math.min(metrics.widthPixels, metrics.heightPixels);
   }
}
