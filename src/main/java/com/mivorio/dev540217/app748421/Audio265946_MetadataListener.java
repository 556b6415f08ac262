/*
 * Receives the result of a track-info task for one audio item and passes it to the owning
 * Audio265946, keeping the returned html when the failure reason is -3 or -1.
 */
package com.mivorio.dev540217.app748421;

final class Audio265946_MetadataListener implements TaskCallback<TrackInfo2> {
    final Audio265946 owner;
    final AudioItem item;

    Audio265946_MetadataListener(Audio265946 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 track) {
        owner.showTrackInfo(item, track);
    }

    public final void onFailure(String html, int reason) {
        switch (reason) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
