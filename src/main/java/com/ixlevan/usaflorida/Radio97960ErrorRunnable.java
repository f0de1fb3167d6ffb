/*
 * Reports a failed track info lookup on Radio97960: dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info message.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97960ErrorRunnable implements Runnable {
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


    final Radio97960 radio;

    Radio97960ErrorRunnable(Radio97960 radio) {
        this.radio = radio;
    }
}
