/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265966_TrackInfoErrorRunnable implements Runnable {
	private final Audio265966 owner;

	Audio265966_TrackInfoErrorRunnable(Audio265966 audio265966) {
		owner = audio265966;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
