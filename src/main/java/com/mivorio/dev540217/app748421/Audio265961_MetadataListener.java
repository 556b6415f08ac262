/*
 * Passes a TrackInfo2 result and the captured item to showShoutcastInfo. onFailure keeps the
 * message on lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev540217.app748421;

final class Audio265961_MetadataListener
implements TaskCallback<TrackInfo2>
{
    final Audio265961 activity;

    Audio265961_MetadataListener(Audio265961 audio265961, AudioItem audioitem)
    {
        activity = audio265961;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 trackmetadata)
    {
        activity.showShoutcastInfo(item, trackmetadata);
    }

    public final void onFailure(String s, int i)
    {
        // The default case returns first, so a code such as 0 leaves the last stored message in
        // place.
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            activity.lastBadHtml = s;
            return;
        }
    }

    final AudioItem item;
}
