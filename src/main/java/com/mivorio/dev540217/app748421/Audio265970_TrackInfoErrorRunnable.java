/*
 * Closes dialog 3 on the wrapped Audio265970 and shows a long toast saying track information could
 * not be obtained.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265970_TrackInfoErrorRunnable implements Runnable {

    final Audio265970 outer;

    Audio265970_TrackInfoErrorRunnable(Audio265970 _wrapped) {
        outer = _wrapped;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
