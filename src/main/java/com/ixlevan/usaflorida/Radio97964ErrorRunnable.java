package com.ixlevan.usaflorida;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Radio97964ErrorRunnable implements Runnable
{
	final Radio97964 radio;

	Radio97964ErrorRunnable( Radio97964 radio )
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		// Only dialog 3 is removed. No track info fields change and dialog 2 is not shown.
		radio.removeDialog( 3 );

		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
