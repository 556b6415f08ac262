/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast, using the owner as
 * the toast's context.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265935_TrackInfoErrorRunnable implements Runnable {
    final Audio265935 outer;

    Audio265935_TrackInfoErrorRunnable(Audio265935 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
