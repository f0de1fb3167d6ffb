/*
 * Handles a failed track info lookup: closes dialog 3, then shows the unable_to_get_track_info
 * string as a long toast, using the activity as the context.
 */
package com.ixlevan.usaflorida;

final class Radio97927ErrorRunnable implements java.lang.Runnable {
        final com.ixlevan.usaflorida.Radio97927 radio;
        
        @Override
        public final void run() {
                radio.removeDialog(3);
                android.widget.Toast.makeText(radio, com.ixlevan.usaflorida.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
        }
        
        		Radio97927ErrorRunnable(Radio97927 radio) {
                        this.radio = radio;
        }
}
