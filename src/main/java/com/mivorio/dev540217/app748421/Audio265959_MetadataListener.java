/*
 * Has two entry points for one item's metadata lookup. onTaskComplete passes the TrackInfo2
 * result, null included, on with the captured item. onLookupError stores the message text on the
 * outer screen only for codes -3 and -1.
 */
package com.mivorio.dev540217.app748421;

/**
 * Receives the metadata lookup result for one item and hands it to Audio265959.showTrackInfo.
 */
final class Audio265959_MetadataListener
implements TaskCallback<TrackInfo2> {
    final Audio265959 audio;
    final AudioItem item;

    Audio265959_MetadataListener(Audio265959 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    public final void onLookupError(String message, int code) {
        // Any other code, such as 0, falls through and leaves lastBad7Html as it was.
        switch (code) {
            case -3:
            case -1: {
                this.audio.lastBad7Html = message;
                break;
            }
        }
    }
}
