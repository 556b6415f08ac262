/*
 * Handles a failed track info fetch by closing dialog 3 and showing a long toast. The track info
 * fields and showingTrackInfo keep their earlier values.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265963_TrackInfoErrorRunnable implements Runnable {
    final Audio265963 activity;

    Audio265963_TrackInfoErrorRunnable(final Audio265963 audio265963) {
        this.activity = audio265963;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
