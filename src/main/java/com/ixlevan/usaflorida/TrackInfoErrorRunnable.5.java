package com.ixlevan.usaflorida;

import android.widget.Toast;

	final class TrackInfoErrorRunnable implements Runnable {
		final Radio97935 owner;
		
		TrackInfoErrorRunnable(Radio97935 owner) {
			this.owner = owner;
		}		
		@Override
		public final void run() {
			owner.removeDialog(3);
			// Closes the pending dialog and shows a long toast instead of the info dialog.
			Toast.makeText(owner,
					       R.string.unable_to_get_track_info,
					       Toast.LENGTH_LONG).show();
		}		
	}
