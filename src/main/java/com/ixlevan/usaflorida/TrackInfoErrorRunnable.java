/*
 * A Runnable that removes the activity's dialog with id 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usaflorida;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Activity radio;

	TrackInfoErrorRunnable(Activity radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
