/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265958_TrackInfoErrorRunnable implements Runnable
{
    final Audio265958 owner;

    Audio265958_TrackInfoErrorRunnable(Audio265958 owner)
    {
        this.owner = owner;
    }

    // From Runnable:
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
