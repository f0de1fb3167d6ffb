/*
 * Removes the owner's dialog 3, then reports the failure with a long unable_to_get_track_info
 * toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97952ErrorRunnable
	implements Runnable
{

	Radio97952ErrorRunnable(Radio97952 activity)
	{
		radio = activity;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio97952 radio;
}
