/*
 * Runnable that dismisses the dialog with id 3 on radio and shows a long toast saying track info
 * could not be fetched.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class RadioErrorToast implements Runnable {
    // members
    final Radio97944 radio;

    RadioErrorToast(Radio97944 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
