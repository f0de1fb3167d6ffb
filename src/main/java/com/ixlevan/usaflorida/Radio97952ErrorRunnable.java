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
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio97952 radio;
}
