/*
 * Passes the result of a track-info task to Audio265956, pairing it with the item given at
 * construction. Status reports with certain codes store their title in lastBadHtml.
 */
package com.mivorio.dev540217.app748421;

final class AudioCallbackOne implements TaskCallback<TrackInfo2> {
    final Audio265956 outer;
    final AudioItem item;

    AudioCallbackOne(Audio265956 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 info) {
        // The item fixed at construction goes with the result, so each callback instance serves
        // one item.
        this.outer.showTrackInfo(this.item, info);
    }

    public final void onStatus(String title, int code) {
        // Only codes -3 and -1 store the title as lastBadHtml. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.outer.lastBadHtml = title;
                break;
            default:
                break;
        }
    }
}
