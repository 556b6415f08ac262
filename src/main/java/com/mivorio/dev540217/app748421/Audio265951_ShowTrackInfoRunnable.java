/*
 * Writes the outer screen's track info fields from one captured item when there is no lookup
 * result, then opens dialog 2. Only title and description come from the item, and artist, album,
 * year and shoutcast are blanked.
 */
package com.mivorio.dev540217.app748421;

final class Audio265951_ShowTrackInfoRunnable
    implements Runnable
{
    final Audio265951 outer;
    final AudioItem item;

    Audio265951_ShowTrackInfoRunnable(Audio265951 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistList();
        // The flag is set before showDialog(2) runs.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
