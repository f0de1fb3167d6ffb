/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; dialog 2 and the
 * track fields are left alone.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97962ErrorRunnable implements Runnable
{
	final Radio97962 radio;
	
	Radio97962ErrorRunnable(Radio97962 radio)
	{
		super();
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
        radio.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
