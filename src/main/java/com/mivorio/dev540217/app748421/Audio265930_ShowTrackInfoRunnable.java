/*
 * Shows the info dialog (2) for one AudioItem without looked-up tags. Dialog 3 is removed first,
 * then the owner's track fields get the item's title and description with all else blank, and
 * dialog 2 opens.
 */
package com.mivorio.dev540217.app748421;

final class Audio265930_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio265930.markInfoDialogHidden(owner);
        // Hidden is marked and then showing is marked immediately. Unlike
        // Audio265930_TrackInfoLoadedCallback, this happens before the fields are filled.
        Audio265930.markInfoDialogShowing(owner);
        owner.trackInfoTitle = item.title;
        // Blank strings, not null, overwrite every other field, so no value from an earlier track
        // is kept.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio265930.notifyManager(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio265930_ShowTrackInfoRunnable(Audio265930 audio265930, AudioItem audioitem)
    {
        owner = audio265930;
        item = audioitem;
    }

    final Audio265930 owner;
    final AudioItem item;
}
