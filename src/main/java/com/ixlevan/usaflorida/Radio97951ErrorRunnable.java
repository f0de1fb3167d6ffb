/*
 * When run, removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97951ErrorRunnable implements Runnable
{
    final Radio97951 radio;

    Radio97951ErrorRunnable(Radio97951 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
