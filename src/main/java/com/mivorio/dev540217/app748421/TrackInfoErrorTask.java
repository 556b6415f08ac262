/*
 * Runnable that removes dialog 3 on Audio265956 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio265956 outer;

    TrackInfoErrorTask(Audio265956 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
