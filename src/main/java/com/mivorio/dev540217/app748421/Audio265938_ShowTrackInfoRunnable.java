package com.mivorio.dev540217.app748421;

final class Audio265938_ShowTrackInfoRunnable
    implements Runnable
{

    Audio265938_ShowTrackInfoRunnable(Audio265938 audio265938, AudioItem audioitem)
    {
        this$0 = audio265938;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as a null track info: only the item's own title and description are kept.
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.resetTrackInfoScroll();
        this$0.trackInfoTitle = val$item.title;
        // Reset so no values from an earlier track remain.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio265938 this$0;
    final AudioItem val$item;
}
