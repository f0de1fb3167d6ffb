/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info message as a long
 * Toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97940ErrorRunnable implements Runnable {
	final Radio97940 radio;

	Radio97940ErrorRunnable(Radio97940 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
    {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
