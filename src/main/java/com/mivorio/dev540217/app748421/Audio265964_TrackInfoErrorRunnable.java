/*
 * Removes dialog 3 on Audio265964 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265964_TrackInfoErrorRunnable implements Runnable {
    private final Audio265964 audio;
    
    Audio265964_TrackInfoErrorRunnable(Audio265964 audio2) {
        audio = audio2;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
