package com.mivorio.dev540217.app748421;

final class Audio265938$17
    implements TrackInfoListener
{

    Audio265938$17(Audio265938 audio265938, AudioItem audioitem)
    {
        this$0 = audio265938;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio265938.access$5100(this$0);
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
        Audio265938.access$4900(this$0);
        // Set before showDialog(2) so the dialog is built with the flag already true.
        this$0.showingTrackInfo = true;
        Audio265938.access$5300(this$0);
        this$0.showDialog(2);
    }

    final Audio265938 this$0;
    final AudioItem val$item;
}
