package com.ixlevan.usaflorida;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkTimer
{
   private static final long INTERVAL_MILLIS = 500;

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable task;

   private final Runnable tick = new Runnable()
   {
      @Override
      public void run()
      {
         task.run();
         handler.postDelayed(this, INTERVAL_MILLIS);
      }
   };

   public BlinkTimer(Runnable task)
   {
      this.task = task;
   }

   /**
    * A second start restarts the period rather than adding a second one.
    */
   public void start()
   {
      handler.removeCallbacks(tick);
      handler.postDelayed(tick, INTERVAL_MILLIS);
   }

   public void stop()
   {
      handler.removeCallbacks(tick);
   }
}
