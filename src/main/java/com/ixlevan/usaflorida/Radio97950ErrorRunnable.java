/*
 * Runnable that removes the owner's dialog 3 and then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97950ErrorRunnable implements Runnable
{
    final Radio97950 radio;
    
    Radio97950ErrorRunnable(Radio97950 radio){
        this.radio= radio;
    }
    
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
