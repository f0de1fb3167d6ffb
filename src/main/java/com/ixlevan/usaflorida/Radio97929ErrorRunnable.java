package com.ixlevan.usaflorida;

import android.widget.Toast;

/**
 * Used when track info could not be fetched: it removes dialog 3 and shows a toast instead of the
 * info dialog.
 */
final class Radio97929ErrorRunnable
          implements Runnable
//------------------------------------------------------------------------------
{
	final Radio97929 this$0;

	//------------------------------------------------------------------------------
	Radio97929ErrorRunnable(Radio97929 radio)
	//------------------------------------------------------------------------------
	{
		this.this$0 = radio;
	}

	//------------------------------------------------------------------------------
	@Override
	public final void run()
	//------------------------------------------------------------------------------
	{
		Radio97929 outerclass = this.this$0;
		outerclass.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
