package com.mivorio.dev540217.app748421;

final class AudioCallbackOne implements MetadataTask.AudioCallbackListener {
    final Audio265956 outer;
    final AudioItem item;

    AudioCallbackOne(Audio265956 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Audio265956.access$3100(this.outer, this.item, info);
    }

    @Override
    public final void onStatus(String title, int code) {
        // Only codes -3 and -1 store the title as lastTrackInfoHtml. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.outer.lastTrackInfoHtml = title;
                break;
            default:
                break;
        }
    }
}
