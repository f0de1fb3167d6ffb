/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched; no track info field
 * changes and dialog 2 is not shown.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97961ErrorRunnable
    implements Runnable
{

    final Radio97961 radio;

    Radio97961ErrorRunnable(Radio97961 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is dismissed.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
