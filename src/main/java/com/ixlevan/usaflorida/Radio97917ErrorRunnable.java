/*
 * Bound to one Radio97917; running it removes dialog 3 on that activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97917ErrorRunnable
	implements Runnable
{
	final Radio97917 radio;

	Radio97917ErrorRunnable(Radio97917 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
