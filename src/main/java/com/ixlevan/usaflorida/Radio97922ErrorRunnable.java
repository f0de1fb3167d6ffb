/*
 * Keeps the Radio97922 given at construction; running it removes that activity's dialog 3 and then
 * shows the unable_to_get_track_info string in a long toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97922ErrorRunnable
    implements Runnable
{

    public final void run()
    {
        owner.removeDialog(3);
        // Dismisses dialog 3.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio97922ErrorRunnable(Radio97922 radio)
    {
        owner = radio;
    }

    final Radio97922 owner;
}
