/*
 * When run, dismisses the owner's dialog 3 and then shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97949ErrorRunnable
    implements Runnable
{

    final Radio97949 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio97949ErrorRunnable(Radio97949 radio)
    {
        owner = radio;
    }
}
