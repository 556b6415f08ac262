/*
 * Opens the track info dialog using only the item's title and description, leaving artist, album,
 * year and trackInfoShoutcast empty. It removes dialog 3 first and shows dialog 2 last.
 */
package com.mivorio.dev540217.app748421;

final class Audio265939_TrackInfoRunnable
    implements Runnable
{

    Audio265939_TrackInfoRunnable(Audio265939 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike the result callback, this updates the views right after clearing, before the new
        // field values are assigned.
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio265939 owner;
    final AudioItem item;
}
