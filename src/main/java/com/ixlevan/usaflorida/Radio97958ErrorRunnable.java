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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
