/*
 * Ends a failed track-info lookup on Radio97921 by removing dialog 3 and showing a long toast that
 * track info is unavailable.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97921ErrorRunnable implements Runnable {

	final Radio97921 owner;
	
	Radio97921ErrorRunnable(Radio97921 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
