/*
 * Handles a failed track info fetch by closing dialog 3 and showing a long toast, without changing
 * the track fields.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265969_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio265969 owner;

  Audio265969_TrackInfoErrorRunnable(Audio265969 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
