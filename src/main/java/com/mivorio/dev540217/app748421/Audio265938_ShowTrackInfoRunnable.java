/*
 * Opens dialog 2 for one AudioItem with only its title and description, after removing dialog 3.
 * The other track fields are set blank and the list is refreshed first.
 */
package com.mivorio.dev540217.app748421;

final class Audio265938_ShowTrackInfoRunnable
    implements Runnable
{

    Audio265938_ShowTrackInfoRunnable(Audio265938 audio265938, AudioItem audioitem)
    {
        owner = audio265938;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        // resetTrackInfoScroll runs here before the fields are set, while
        // Audio265938_TrackInfoLoadedCallback calls it after them.
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio265938 owner;
    final AudioItem item;
}
