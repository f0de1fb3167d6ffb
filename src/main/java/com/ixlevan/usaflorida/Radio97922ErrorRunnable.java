package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97922ErrorRunnable
    implements Runnable
{

    public final void run()
    {
        owner.removeDialog(3);
        // Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Radio97922ErrorRunnable(Radio97922 radio)
    {
        owner = radio;
    }

    final Radio97922 owner;
}
