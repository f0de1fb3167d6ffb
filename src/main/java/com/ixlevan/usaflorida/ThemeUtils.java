package com.ixlevan.usaflorida;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of a theme that a theme attribute names, such as the toolbar theme.
 */
public final class ThemeUtils
{
   /**
    * The resource id that attr holds in the context's theme, or 0 when the theme does not set it.
    */
   public static int getThemeResId(Context context, int attr)
   {
      TypedValue value = new TypedValue();

      if (context.getTheme().resolveAttribute(attr, value, true))
      {
         return value.resourceId;
      }

      return 0;
   }

   /**
    * The context with the theme themeResId laid over its own theme.
    */
   public static Context getThemedContext(Context context, int themeResId)
   {
      return new ContextThemeWrapper(context, themeResId);
   }

   /**
    * The theme's primary text colour.
    */
   public static int getTextColor(Context themedContext)
   {
      return getColor(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
   }

   /**
    * The theme's accent colour, or defaultColor when the theme sets none.
    */
   public static int getAccentColor(Context themedContext, int defaultColor)
   {
      return getColor(themedContext, R.attr.colorAccent, defaultColor);
   }

   /**
    * A colour or colour list attribute of the context's theme; a list gives its default colour.
    */
   private static int getColor(Context context, int attr, int defaultColor)
   {
      TypedArray values = context.obtainStyledAttributes(new int[] { attr });
      int color = defaultColor;

      if (values.hasValue(0))
      {
         color = values.getColorStateList(0).getDefaultColor();
      }

      values.recycle();

      return color;
   }
}
