package com.ixlevan.usaflorida;

import android.widget.Toast;

final class Radio97942ErrorRunnable
  implements Runnable
{
  final Radio97942 this$0;

  Radio97942ErrorRunnable(Radio97942 paramRadio97942)
  {
    this.this$0 = paramRadio97942;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dismisses dialog 3 first; the 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
