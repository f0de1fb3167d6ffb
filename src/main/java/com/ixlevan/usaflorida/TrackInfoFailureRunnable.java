/*
 * Removes dialog 3 and shows a long toast that the track info could not be fetched, using radio as
 * the toast's context.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio97932 radio;

    TrackInfoFailureRunnable(Radio97932 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
