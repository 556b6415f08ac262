package com.mivorio.dev540217.app748421;

/**
 * Forwards metadata fetch results for one audio item to its owner.
 */
final class MetadataListener implements MetadataFetchTask.Listener {
    final Audio265955 owner;
    final AudioItem item;

    MetadataListener(Audio265955 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.showMetadata(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -1 and -3 store the message in lastMetadataError. Other codes are ignored.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastMetadataError = message;
                break;
        }
    }
}
