/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text, using the owner
 * as context.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265942_TrackInfoErrorRunnable implements Runnable {

  final Audio265942 owner;

  Audio265942_TrackInfoErrorRunnable(Audio265942 activity) {
    this.owner = activity;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
