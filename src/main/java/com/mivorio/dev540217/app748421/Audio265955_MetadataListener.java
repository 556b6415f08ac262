/*
 * Receives the outcome of a metadata task for one audio item: a result is passed with the item to
 * the owner's showTrackInfo, and error messages with codes -1 or -3 are kept in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev540217.app748421;

final class Audio265955_MetadataListener implements TaskCallback<TrackInfo2> {
    final Audio265955 owner;
    final AudioItem item;

    Audio265955_MetadataListener(Audio265955 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 metadata) {
        owner.showTrackInfo(item, metadata);
    }

    public final void onError(String message, int errorCode) {
        // Only codes -1 and -3 store the message in lastBadHtml. Other codes are ignored.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = message;
                break;
        }
    }
}
