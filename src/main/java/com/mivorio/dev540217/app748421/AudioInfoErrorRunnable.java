/*
 * Runs on track-info failure: it removes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
	final Audio265944 outer;

	AudioInfoErrorRunnable(Audio265944 audio) {

		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
