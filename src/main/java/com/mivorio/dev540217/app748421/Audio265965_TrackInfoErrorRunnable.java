/*
 * Handles a failed track info fetch by closing dialog 3 and showing a long toast, without touching
 * any track info field.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265965_TrackInfoErrorRunnable implements Runnable {
	final Audio265965 owner;

	Audio265965_TrackInfoErrorRunnable(Audio265965 audio265965) {
		owner = audio265965;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A Toast duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
