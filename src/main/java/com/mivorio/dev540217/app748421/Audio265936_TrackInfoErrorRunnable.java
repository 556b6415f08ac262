package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265936_TrackInfoErrorRunnable implements Runnable {
	final Audio265936 this$0;
	
	Audio265936_TrackInfoErrorRunnable(final Audio265936 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Removes dialog 3 first. The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
