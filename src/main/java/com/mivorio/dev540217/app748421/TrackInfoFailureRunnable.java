/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio265946 owner;

    TrackInfoFailureRunnable(Audio265946 audio) {
        owner = audio;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
