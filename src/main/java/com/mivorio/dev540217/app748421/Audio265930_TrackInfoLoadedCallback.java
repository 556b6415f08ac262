/*
 * Receives the AudioItem result of a tag lookup. It copies the artist, album and year into the
 * owner's track fields, next to the title and description of the stored item, and then opens
 * dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265930_TrackInfoLoadedCallback
    implements TaskCallback<AudioItem>
{

    @Override
    public final void onTaskComplete(AudioItem trackinfo)
    {
        owner.removeDialog(3);
        Audio265930.markInfoDialogHidden(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving the values of the
        // previous track.
        if (trackinfo != null)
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
        Audio265930.notifyManager(owner);
        owner.showingTrackInfo = true;
        // Showing is marked only after every field is set and notifyManager has run, just before
        // dialog 2 opens.
        Audio265930.markInfoDialogShowing(owner);
        owner.showDialog(2);
    }

    Audio265930_TrackInfoLoadedCallback(Audio265930 audio265930, AudioItem audioitem)
    {
        owner = audio265930;
        item = audioitem;
    }

    final Audio265930 owner;
    final AudioItem item;
}
