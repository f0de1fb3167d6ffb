/*
 * Runnable that removes dialog 3 on a Radio97924 and shows a long toast saying track info could
 * not be fetched.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Radio97924 radio;
    
    TrackInfoErrorTask(Radio97924 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
