/*
 * Removes dialog 3 from the owner activity and shows a long Toast with the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97943ErrorRunnable implements Runnable
{
  final Radio97943 owner;
  
  Radio97943ErrorRunnable(Radio97943 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
