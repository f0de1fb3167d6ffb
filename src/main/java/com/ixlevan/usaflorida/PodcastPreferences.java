package com.ixlevan.usaflorida;

import android.content.Context;

public final class PodcastPreferences
{
   /**
    * Every station plays its tracks as streams; there is no other player type to choose.
    */
   public static PlayerType getPlayerType(Context context)
   {
      return PlayerType.STREAM;
   }
}
