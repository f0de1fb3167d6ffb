package com.ixlevan.usaflorida;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio97947 radio;

    TrackInfoErrorRunnable(Radio97947 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Passes radio as the Context, and shows the toast after dialog 3 is removed.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
