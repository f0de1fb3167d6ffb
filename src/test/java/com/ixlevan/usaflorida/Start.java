package com.ixlevan.usaflorida;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here (the README's start command): the
 * activity that the manifest's LAUNCHER entry names, printing what its screen lists; given
 * -Dstation=<a name it lists>, it taps that station and prints what the station's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
   @Test
   public void start() throws Exception
   {
      AppHost host = new AppHost();
      Activity launcher = host.launch();
      System.out.println(launcher.getTitle());

      for (int position = 0; position < AppHost.rowCount(launcher); position++)
      {
         System.out.println("   " + ((TextView) AppHost.row(launcher, position).itemView).getText());
      }

      String station = System.getProperty("station", "");

      if (station.length() > 0)
      {
         Activity screen = host.open(station);
         System.out.println();
         System.out.println(screen.getTitle());

         for (int position = 0; position < AppHost.rowCount(screen); position++)
         {
            View row = AppHost.row(screen, position).itemView;
            System.out.println("   " + text(row, R.id.row_title) + "   " +
               text(row, R.id.row_cache_state));
         }

         System.out.println(text(screen.getWindow().getDecorView(), R.id.track_title) + "   " +
            text(screen.getWindow().getDecorView(), R.id.time_current) + "   [" +
            ((screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE) ? "Pause" : "Play") +
            "] [Stop] [Prev] [Next]");
      }

      host.shutdown();
   }

   private static CharSequence text(View root, int id)
   {
      return ((TextView) root.findViewById(id)).getText();
   }
}
