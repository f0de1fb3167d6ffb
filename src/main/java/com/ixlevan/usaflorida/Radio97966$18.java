package com.ixlevan.usaflorida;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  TrackInfoErrorRunnable(Radio97966 radio97966)
  {
    this.radio = radio97966;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
  private final Radio97966 radio;
}
