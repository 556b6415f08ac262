/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text; no field
 * changes.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265962_TrackInfoErrorRunnable implements Runnable {

	final Audio265962 outer;
	
	Audio265962_TrackInfoErrorRunnable(final Audio265962 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
