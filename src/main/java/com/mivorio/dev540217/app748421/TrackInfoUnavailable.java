/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
    final Audio265955 owner;

    TrackInfoUnavailable(Audio265955 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
