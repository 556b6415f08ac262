package com.mivorio.dev540217.app748421;

final class AudioItemCallback implements TrackInfoRetriever.AudioCallbackListener {
    final Audio265970 outer;
    final AudioItem item;

    AudioItemCallback(Audio265970 _wrapped, AudioItem audioItem) {
        outer = _wrapped;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Audio265970.access$3100(outer, item, info);
    }

    @Override
    public final void onMessage(String s, int c) {
        // Only codes -3 and -1 store the message in statusMessage; any other code is ignored.
        switch (c) {
            case -3:
            case -1:
                outer.statusMessage = s;
                break;
            default:
                break;
        }
    }
}
