/*
 * Runnable that closes the owner's dialog 3 and then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97942ErrorRunnable
  implements Runnable
{
  final Radio97942 owner;

  Radio97942ErrorRunnable(Radio97942 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dismisses dialog 3 first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
