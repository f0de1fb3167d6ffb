/*
 * Removes dialog 3 from the activity and shows a long Toast with the unable_to_get_track_info
 * message.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97953ErrorRunnable implements Runnable {
   final Radio97953 radio;

   Radio97953ErrorRunnable(Radio97953 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
