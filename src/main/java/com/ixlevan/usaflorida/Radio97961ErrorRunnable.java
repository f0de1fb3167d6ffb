package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97961ErrorRunnable
    implements Runnable
{

    final Radio97961 radio;

    Radio97961ErrorRunnable(Radio97961 radio97961)
    {
        super();
        radio = radio97961;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is dismissed, and 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
