/*
 * Ends a failed track info lookup: dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info message.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97959ErrorRunnable implements Runnable {
    final Radio97959 radio;

    Radio97959ErrorRunnable(Radio97959 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
