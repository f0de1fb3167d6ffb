package com.ixlevan.usaflorida;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio97965 owner;

    TrackInfoErrorRunnable(Radio97965 radio)
    {
        super();
        owner = radio;
    }

    @Override
    public final void run()
    {
        // This closes dialog 3 and shows a long toast in place of the track dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
