/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Radio97945 owner;
	ToastErrorRunnable(Radio97945 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(3);			
		Toast.makeText(this.owner, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
