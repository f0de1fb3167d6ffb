/*
 * Bound to one Radio97920; when run, it removes that activity's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97920ErrorRunnable
        implements Runnable {

    final Radio97920 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio97920ErrorRunnable(Radio97920 radio) {
        this.radio = radio;
    }
}
