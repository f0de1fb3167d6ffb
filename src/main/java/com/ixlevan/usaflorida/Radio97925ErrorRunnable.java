package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97925ErrorRunnable implements Runnable {
    final Radio97925 radio;

    Radio97925ErrorRunnable(final Radio97925 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
