/*
 * Failure path for a track info lookup: closes dialog 3 and shows a long toast, leaving track info
 * fields untouched.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97934ErrorRunnable implements Runnable {
    final Radio97934 radio;

    Radio97934ErrorRunnable(final Radio97934 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
