/*
 * When run, dismisses the owner's dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97958ErrorRunnable implements Runnable {
    final Radio97958 radio;

    Radio97958ErrorRunnable(Radio97958 parent) {
        this.radio = parent;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
