/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text; no track field
 * is touched.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265953_TrackInfoErrorRunnable implements Runnable {
	final Audio265953 owner;

	Audio265953_TrackInfoErrorRunnable(final Audio265953 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
