/*
 * Dismisses the activity's dialog 3, then shows a long toast saying the track info could not be
 * retrieved.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97939ErrorRunnable implements Runnable {
	
	final Radio97939 radio;
	
	Radio97939ErrorRunnable(Radio97939 radio) {
		
		this.radio = radio;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
