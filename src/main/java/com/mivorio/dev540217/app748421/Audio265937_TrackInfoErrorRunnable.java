/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text on the owner
 * activity.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265937_TrackInfoErrorRunnable implements Runnable {
    final Audio265937 owner;

    Audio265937_TrackInfoErrorRunnable(Audio265937 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
