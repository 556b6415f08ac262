/*
 * A callback for a task that produces a TrackInfo2: a result is passed to the owner's
 * showTrackInfo together with the item it was created for.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoLoadListener implements TaskCallback<TrackInfo2>{
    final AudioItem item;
    final Audio265931 owner;

    TrackInfoLoadListener(Audio265931 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
        
    }

    @Override
    public final void onTaskComplete(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }
    

    public final void onError(String badHtml, int errorCode)
    {
        switch(errorCode)
        {
        default:
            return;

        // Only codes -3 and -1 fall through to store badHtml on the owner; any other code returns
        // without touching it.
        case -3:
        case -1:
            break;
        }
        owner.lastBadHtml = badHtml;
    }
}
