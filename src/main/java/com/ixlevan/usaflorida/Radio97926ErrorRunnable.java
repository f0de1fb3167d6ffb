/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; no track info
 * field or flag changes.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97926ErrorRunnable implements Runnable {
  final Radio97926 radio;

  Radio97926ErrorRunnable(Radio97926 radio)
  {
      this.radio = radio;
  }

  @Override
  public final void run()
  {
	  radio.removeDialog(3);
      Toast.makeText(radio, com.ixlevan.usaflorida.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
