/*
 * A Runnable that removes dialog 3 from the owner and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio265931 owner;

    TrackInfoFailedTask(Audio265931 activity) {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
