/*
 * Runnable that closes the activity's dialog with id 3 and then shows a long toast reporting that
 * track info could not be fetched.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97936ErrorRunnable implements Runnable {
	final Radio97936 owner;

	Radio97936ErrorRunnable(Radio97936 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
