package com.mivorio.dev540217.app748421;

final class Audio265938$16 implements TrackInfoRetriever.AudioCallbackListener {
Audio265938$16(Audio265938 mainactivity, AudioItem audioitem){
this$0 = mainactivity;
val$item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo2 trackinfo2)
{
    Audio265938.access$3100(this$0, val$item, trackinfo2);
}

@Override
public final void onError(String url, int errorcode)
{
    // Only codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
    switch(errorcode)
    {
    case -3: 
    case -1: 
        this$0.lastBadHtml = url;
        break;

    default:
        break;
    }
}

final Audio265938 this$0;
final AudioItem val$item;
}
