package com.ixlevan.usaflorida;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service, which cannot be had here: it shows no ads and fetches nothing.
 * The screens call it where the ad service would fill their ad layout (id contentAdLayout), which
 * therefore stays empty.
 */
public final class AdManager
{
   /**
    * The ad service would show an ad in adLayout; here the layout stays empty.
    */
   public static void loadContentAd(Activity activity, LinearLayout adLayout)
   {
   }

   /**
    * The ad service would make the next load fetch a fresh ad; here there is none to fetch.
    */
   public static void refresh()
   {
   }
}
