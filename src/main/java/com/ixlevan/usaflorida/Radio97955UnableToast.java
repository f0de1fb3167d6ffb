/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97955UnableToast implements Runnable {
    final Radio97955 radio;

    Radio97955UnableToast(Radio97955 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
