/*
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
package com.mivorio.dev540217.app748421;

import android.widget.Toast;

    final class Audio265967_TrackInfoErrorRunnable implements Runnable {

        final Audio265967 owner;

        Audio265967_TrackInfoErrorRunnable(Audio265967 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // The owner serves as the Context for the toast.
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }
