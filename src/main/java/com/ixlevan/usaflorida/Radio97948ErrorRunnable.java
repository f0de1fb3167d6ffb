/*
 * Closes dialog 3 on the given activity and shows a long Toast with the unable_to_get_track_info
 * string resource.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97948ErrorRunnable implements Runnable
{

   Radio97948ErrorRunnable(final Radio97948 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
           .show();
   }

   final Radio97948 radio;
}
