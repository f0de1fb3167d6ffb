/*
 * Closes dialog 3 on the owning activity and shows a long Toast with the unable_to_get_track_info
 * message.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97937ErrorRunnable implements Runnable {
	final Radio97937 owner;

	Radio97937ErrorRunnable(Radio97937 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
