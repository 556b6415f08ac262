package com.mivorio.dev540217.app748421;

import android.widget.Toast;

/**
 * Runnable to display an error if track info can't be retrieved.
 */
final class Audio265943_UnableToGetTrackInfoRunnable implements Runnable {

	// Local store for the local activity.
	final Audio265943 activity;

	Audio265943_UnableToGetTrackInfoRunnable(Audio265943 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is removed first, so the toast is not left behind it.
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
