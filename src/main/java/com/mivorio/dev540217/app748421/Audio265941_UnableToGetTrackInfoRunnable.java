/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265941_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio265941 owner;

	Audio265941_UnableToGetTrackInfoRunnable(Audio265941 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
