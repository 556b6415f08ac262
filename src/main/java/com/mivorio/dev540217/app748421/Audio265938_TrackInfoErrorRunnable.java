/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info text, using the
 * owner as context.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265938_TrackInfoErrorRunnable
    implements Runnable
{

    Audio265938_TrackInfoErrorRunnable(Audio265938 audio265938)
    {
        owner = audio265938;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio265938 owner;
}
