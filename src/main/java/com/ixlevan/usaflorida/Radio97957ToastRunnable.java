/*
 * Removes dialog 3 and shows a long toast from the unable_to_get_track_info string, passing the
 * Radio97957 as the Toast context.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97957ToastRunnable implements Runnable {
	final Radio97957 radio;

	Radio97957ToastRunnable(Radio97957 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
