/*
 * Holds the Radio97919 passed in; when run, it removes that activity's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

	final class Radio97919ErrorRunnable implements Runnable {
		@Override
		public final void run() {
			// Closes dialog 3 and shows a long toast.
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		Radio97919ErrorRunnable(Radio97919 radio) {
			this.radio = radio;
		}
		final Radio97919 radio;
	}
