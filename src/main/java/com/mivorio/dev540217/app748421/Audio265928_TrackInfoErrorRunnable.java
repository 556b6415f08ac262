/*
 * Ends a failed track info lookup: dialog 3 is removed, then a long toast with the
 * unable_to_get_track_info text is shown, with the owner as its context.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265928_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio265928_TrackInfoErrorRunnable(Audio265928 audio265928)
    {
        owner = audio265928;
    }

    final Audio265928 owner;
}
