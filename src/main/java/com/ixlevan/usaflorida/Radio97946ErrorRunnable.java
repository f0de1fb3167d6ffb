/*
 * When run, removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97946ErrorRunnable implements Runnable {
	final Radio97946 owner;

	Radio97946ErrorRunnable(Radio97946 radio) {
		super();
		this.owner = radio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
