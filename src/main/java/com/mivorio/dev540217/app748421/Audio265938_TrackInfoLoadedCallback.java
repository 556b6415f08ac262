/*
 * Fills the owner's track fields from a tag lookup result plus the stored item's title and
 * description, refreshes the list, and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev540217.app748421;

final class Audio265938_TrackInfoLoadedCallback
    implements TaskCallback<AudioItem>
{

    Audio265938_TrackInfoLoadedCallback(Audio265938 audio265938, AudioItem audioitem)
    {
        owner = audio265938;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(AudioItem trackinfo)
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the previous track's values are not
        // shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        // Here the scroll reset follows the setting of showingTrackInfo and comes just before the
        // dialog opens.
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }

    final Audio265938 owner;
    final AudioItem item;
}
