package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265953_TrackInfoErrorRunnable implements Runnable {
	final Audio265953 this$0;

	Audio265953_TrackInfoErrorRunnable(final Audio265953 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Removes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
