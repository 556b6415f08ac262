/*
 * Receives TrackInfo2 metadata for one AudioItem. On success it passes the item and the metadata
 * to showTrackInfo. On error types -3 and -1 it keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev540217.app748421;

final class Audio265964_TrackInfoMetadataListener implements TaskCallback<TrackInfo2> {
    private final Audio265964 audio;
    private final AudioItem item;

    Audio265964_TrackInfoMetadataListener(Audio265964 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }
    
    @Override
    public final void onTaskComplete(TrackInfo2 metadata) {
        audio.showTrackInfo(item, metadata);
    }
    
    public final void onError(String html, int errorType) {
        switch(errorType) {
        case -3:
        case -1:
            // save html somewhere
            audio.lastBadHtml = html;
            break;
        // Other error types are dropped, with no change to the UI.
        default:
            break;
        }
    }
}
