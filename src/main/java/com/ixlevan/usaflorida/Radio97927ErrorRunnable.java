package com.ixlevan.usaflorida;

final class Radio97927ErrorRunnable implements java.lang.Runnable {
        final com.ixlevan.usaflorida.Radio97927 this$0;
        
        @Override
        public final void run() {
                this$0.removeDialog(3);
                android.widget.Toast.makeText(this$0, com.ixlevan.usaflorida.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
        }
        
        		Radio97927ErrorRunnable(Radio97927 radio97927) {
                        this$0 = radio97927;
                        /* anonymous constructor */
        }
}
