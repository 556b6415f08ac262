package com.mivorio.dev540217.app748421;

/**
 * Receives the result of fetching the metadata of an audio item's track.
 */
final class MetadataListener implements TaskCallback<TrackInfo2> {
    
    final Audio265934 activity;
    final AudioItem item;
    
    MetadataListener (Audio265934 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    // Implements the TaskCallback interface

    @Override
    public void onTaskComplete (TrackInfo2 metadata) {
        // The item is passed along so the activity updates the entry this fetch was started for.
        activity.showTrackInfo(item, metadata);
    }

    public void onError (String url, int reason) {
        // Any other reason is dropped, and lastBadHtml keeps its previous value.
        switch (reason) {
        // Only these two reasons keep the failed string
        case -3:
        case -1:
            activity.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
