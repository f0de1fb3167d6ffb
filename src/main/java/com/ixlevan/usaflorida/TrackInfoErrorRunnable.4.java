package com.ixlevan.usaflorida;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio97930 owner;

	TrackInfoErrorRunnable(Radio97930 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
