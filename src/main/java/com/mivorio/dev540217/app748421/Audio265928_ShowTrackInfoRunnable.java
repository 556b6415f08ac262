/*
 * Shows the info dialog (2) for one AudioItem without looked-up tags. Dialog 3 is removed first,
 * then the owner's track fields get the item's title and description with all else blank, and
 * dialog 2 opens.
 */
package com.mivorio.dev540217.app748421;

final class Audio265928_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio265928.markInfoDialogHidden(owner);
        // Hidden is marked and then showing is marked immediately. Unlike
        // Audio265928_TrackInfoLoadedCallback, this happens before the fields are filled.
        Audio265928.markInfoDialogShowing(owner);
        owner.trackInfoTitle = item.title;
        // Blank strings, not null, overwrite every other field, so no value from an earlier track
        // is kept.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio265928.notifyManager(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio265928_ShowTrackInfoRunnable(Audio265928 audio265928, AudioItem audioitem)
    {
        owner = audio265928;
        item = audioitem;
    }

    final Audio265928 owner;
    final AudioItem item;
}
