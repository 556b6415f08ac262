package com.mivorio.dev540217.app748421;

final class TrackInfoLoadListener implements TrackMetadataLoader.AudioCallbackListener{
    final AudioItem item;
    final Audio265931 owner;

    TrackInfoLoadListener(Audio265931 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
        
    }

    @Override
    public final void onMetadata(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }
    

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        // Only error codes -3 and -1 store the bad HTML on the owner. Every other code is ignored.
        switch(errorCode)
        {
        default:
            return;

        case -3:
        case -1:
            break;
        }
        owner.lastBadHtml = badHtml;
    }
}
