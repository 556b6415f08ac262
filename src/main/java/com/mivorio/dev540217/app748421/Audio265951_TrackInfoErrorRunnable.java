/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text; it changes no
 * track info field.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265951_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio265951 outer;

    Audio265951_TrackInfoErrorRunnable(Audio265951 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
