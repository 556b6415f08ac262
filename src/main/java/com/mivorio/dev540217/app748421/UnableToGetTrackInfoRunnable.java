package com.mivorio.dev540217.app748421;

import android.widget.Toast;

/**
 * Informs the user that we're unable to get the track's info.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    
    final Audio265934 activity;
    
    UnableToGetTrackInfoRunnable (Audio265934 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run () {
        activity.removeDialog(3);
        // The activity is the toast's context. A toast must be shown from a thread with a Looper.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
