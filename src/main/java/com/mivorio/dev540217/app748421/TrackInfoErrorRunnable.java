/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, changing
 * none of the activity's track-info fields.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio265932 activity;


	TrackInfoErrorRunnable(final Audio265932 activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
