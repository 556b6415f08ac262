/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text; the track fields
 * stay as they were.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265959_TrackInfoErrorRunnable
implements Runnable {
    final Audio265959 audio;

    Audio265959_TrackInfoErrorRunnable(Audio265959 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
