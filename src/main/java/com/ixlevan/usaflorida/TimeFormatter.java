package com.ixlevan.usaflorida;

import java.util.Locale;

public final class TimeFormatter
{
   /**
    * Milliseconds as minutes and seconds: 65000 gives "1:05", and an hour and a half "90:00".
    */
   public static String format(int millis)
   {
      int seconds = millis / 1000;

      return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }
}
