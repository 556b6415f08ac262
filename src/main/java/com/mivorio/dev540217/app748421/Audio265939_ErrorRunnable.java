/*
 * Dismisses dialog 3 on the owning Audio265939 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265939_ErrorRunnable
    implements Runnable
{

    Audio265939_ErrorRunnable(Audio265939 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio265939 owner;
}
