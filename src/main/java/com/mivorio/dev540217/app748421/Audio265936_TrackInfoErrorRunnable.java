/*
 * Holds one Audio265936 screen and, when run, ends a failed track info lookup with an error toast,
 * leaving every track field unchanged.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265936_TrackInfoErrorRunnable implements Runnable {
	final Audio265936 owner;
	
	Audio265936_TrackInfoErrorRunnable(final Audio265936 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Removes dialog 3 first. The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
