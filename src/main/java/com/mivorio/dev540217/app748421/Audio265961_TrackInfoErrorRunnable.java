/*
 * Reports a failed track info lookup on the Audio265961 screen, replacing dialog 3 with a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265961_TrackInfoErrorRunnable
implements Runnable
{
    final Audio265961 activity;

    Audio265961_TrackInfoErrorRunnable(Audio265961 audio265961)
    {
        activity = audio265961;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
