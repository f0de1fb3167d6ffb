/*
 * Reports a failed track-info lookup on Radio97913 by removing dialog 3 and then showing a long
 * toast that track info could not be got.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97913ErrorRunnable implements Runnable
{
    final Radio97913 activity;

    Radio97913ErrorRunnable(Radio97913 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
