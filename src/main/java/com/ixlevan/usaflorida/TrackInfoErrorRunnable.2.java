package com.ixlevan.usaflorida;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
    /** This activity */
    final Radio97918 radio;

    /**
     * Constructor
     *
     * @param radio This activity
     */
    TrackInfoErrorRunnable(Radio97918 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
