/*
 * Ends a failed track-info lookup on Radio97916: dialog 3 is removed, then a long toast reports
 * that track info could not be got.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97916ErrorRunnable implements Runnable {
	final Radio97916 radio;

	Radio97916ErrorRunnable(Radio97916 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(
				this.radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
