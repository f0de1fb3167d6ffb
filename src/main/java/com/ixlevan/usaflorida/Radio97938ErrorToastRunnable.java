/*
 * Runnable that closes the wait dialog on the given activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97938ErrorToastRunnable implements Runnable {
   final Radio97938 radio;
   Radio97938ErrorToastRunnable(Radio97938 r) {
         radio = r;
        }
   @Override
   public final void run() {
         // 3 is the wait dialog
         radio.removeDialog(3);
         Toast.makeText(radio,
                 R.string.unable_to_get_track_info,
               Toast.LENGTH_LONG).show();
      }
}
