package com.mivorio.dev540217.app748421;

final class Audio265938_TrackInfoLoadedCallback
    implements TaskCallback<AudioItem>
{

    Audio265938_TrackInfoLoadedCallback(Audio265938 audio265938, AudioItem audioitem)
    {
        this$0 = audio265938;
        val$item = audioitem;
    }

    @Override
    public final void onTaskComplete(AudioItem trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        // With no info, artist, album and year are blanked so the previous track's values are not
        // shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshList();
        // Set before showDialog(2) so the dialog is built with the flag already true.
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoScroll();
        this$0.showDialog(2);
    }

    final Audio265938 this$0;
    final AudioItem val$item;
}
