/*
 * Sends a stream status lookup for one AudioItem to Audio265937.showStreamStatus. That method
 * titles the info dialog with the item and, when there is one, the song playing; for example,
 * "Radio" and "Tune" give "Radio\n\nTune".
 */
package com.mivorio.dev540217.app748421;

final class Audio265937_MetadataListener implements TaskCallback<TrackInfo2> {
    final Audio265937 owner;
    final AudioItem item;

    Audio265937_MetadataListener(Audio265937 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 track) {
        Audio265937.showStreamStatus(owner, this.item, track);
    }

    public final void onFetchFailed(String artUrl, int failureMode) {
        switch (failureMode) {
            // Codes -3 and -1 store the given string in artworkUrl; other codes leave it
            // unchanged.
            case -3:
            case -1:
                this.owner.artworkUrl = artUrl;
                break;
            default:
                break;
        }
    }
}
