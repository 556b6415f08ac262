/*
 * Passes a TrackInfo2 result and the captured item to showTrackInfoDialog. onError decides through
 * a matched flag whether to keep the error text.
 */
package com.mivorio.dev540217.app748421;

final class Audio265963_MetadataListener implements TaskCallback<TrackInfo2> {
    final Audio265963 activity;
    final AudioItem item;

    Audio265963_MetadataListener(final Audio265963 audio265963, final AudioItem item) {
        this.activity = audio265963;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(final TrackInfo2 trackMetadata) {
        activity.showTrackInfoDialog(this.item, trackMetadata);
    }

    public final void onError(final String lastBadHtml, final int n) {
        // matched starts at 1. The default branch clears it, while codes -3 and -1 leave the
        // labeled block with it still 1. For example, n = -1 stores the text, and n = 5 sets 0 and
        // stores nothing.
        int matched = 1;
        check:
        {
            switch (n) {
                default: {
                    matched = 0;
                    break;
                }
                case -3:
                case -1: {
                    break check;
                }
            }
        }
        // only error codes -3 and -1 keep the returned text
        if (matched != 0) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
