/*
 * Forwards a metadata lookup result for one AudioItem to the owner's showTrackInfo. On error codes
 * -3 or -1 it stores the given string in lastBadHtml; other codes change nothing.
 */
package com.mivorio.dev540217.app748421;

final class Audio265938_MetadataListener implements TaskCallback<TrackInfo2> {
Audio265938_MetadataListener(Audio265938 mainactivity, AudioItem audioitem){
owner = mainactivity;
item = audioitem;
}

@Override
public final void onTaskComplete(TrackInfo2 trackinfo2)
{
    owner.showTrackInfo(item, trackinfo2);
}

public final void onError(String url, int errorcode)
{
    switch(errorcode)
    {
    case -3: 
    case -1: 
        owner.lastBadHtml = url;
        break;

    default:
        break;
    }
}

final Audio265938 owner;
final AudioItem item;
}
