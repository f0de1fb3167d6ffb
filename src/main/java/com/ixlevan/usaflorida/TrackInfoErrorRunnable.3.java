package com.ixlevan.usaflorida;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio97923 owner;

  TrackInfoErrorRunnable(Radio97923 activity) {
    owner = activity;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3 first, so it does not stay up behind the error toast.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
