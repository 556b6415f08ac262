/*
 * Forwards the result of a stream metadata lookup for one AudioItem to its Audio265928 owner, and
 * on some errors keeps the given text on the owner.
 */
package com.mivorio.dev540217.app748421;

final class Audio265928_MetadataListener
    implements TaskCallback<TrackInfo2>
{

    @Override
    public final void onTaskComplete(TrackInfo2 streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code leaves the earlier
        // value in place.
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;

        default:
            break;
        }
    }

    Audio265928_MetadataListener(Audio265928 audio265928, AudioItem audioitem)
    {
        owner = audio265928;
        item = audioitem;
    }

    final Audio265928 owner;
    final AudioItem item;
}
