/*
 * Carries one item's metadata request back to Audio265970. A result goes with the captured item to
 * showTrackInfo. onMessage keeps the text in lastBadHtml only for codes -3 and -1, so any other
 * code leaves the earlier value in place.
 */
package com.mivorio.dev540217.app748421;

final class Audio265970_AudioItemCallback implements TaskCallback<TrackInfo2> {
    final Audio265970 outer;
    final AudioItem item;

    Audio265970_AudioItemCallback(Audio265970 _wrapped, AudioItem audioItem) {
        outer = _wrapped;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }

    public final void onMessage(String s, int c) {
        // Only codes -3 and -1 store the message in statusMessage; any other code is ignored.
        switch (c) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
