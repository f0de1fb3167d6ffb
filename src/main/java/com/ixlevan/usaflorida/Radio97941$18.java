package com.ixlevan.usaflorida;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Radio97941 owner) {
		super();
		this.owner = owner;
	}

	final Radio97941 owner;

	@Override
	public final void run() {		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
