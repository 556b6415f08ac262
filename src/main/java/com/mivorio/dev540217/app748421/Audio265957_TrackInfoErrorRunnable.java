/*
 * When run, closes dialog 3 and shows a long toast telling the user the track info could not be
 * fetched.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265957_TrackInfoErrorRunnable implements Runnable {

	final Audio265957 owner;

	Audio265957_TrackInfoErrorRunnable(Audio265957 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
