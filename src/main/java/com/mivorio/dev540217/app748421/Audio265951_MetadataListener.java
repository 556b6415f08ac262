/*
 * Forwards a metadata lookup result for one AudioItem to the owner's showTrackInfo and, for error
 * codes -3 and -1 only, stores the given text in lastBadHtml.
 */
package com.mivorio.dev540217.app748421;

final class Audio265951_MetadataListener
    implements TaskCallback<TrackInfo2>
{
    final Audio265951 outer;
    final AudioItem item;

    Audio265951_MetadataListener(Audio265951 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    public final void onError(String s, int i)
    {
        switch(i)
        {
        // The default case returns first, so any code other than -3 and -1 leaves lastBadHtml
        // unchanged.
        default:
            return;

        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            break;
        }
    }
}
