/*
 * Closes the managed dialog with id 3 on the activity, then shows a long Toast with the
 * unable_to_get_track_info string. The only state it holds is the activity reference passed to the
 * constructor, which serves both as the dialog owner and as the Toast's Context.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97929ErrorRunnable
          implements Runnable
//------------------------------------------------------------------------------
{
	final Radio97929 radio;

	//------------------------------------------------------------------------------
	Radio97929ErrorRunnable(Radio97929 radio)
	//------------------------------------------------------------------------------
	{
		this.radio = radio;
	}

	//------------------------------------------------------------------------------
	@Override
	public final void run()
	//------------------------------------------------------------------------------
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
