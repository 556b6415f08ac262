/*
 * Shows the track info dialog for an item using only its title and description, after removing
 * dialog 3 and hiding progress; the other fields are set to empty strings.
 */
package com.mivorio.dev540217.app748421;

final class Audio265958_ShowTrackInfoRunnable implements Runnable
{
    final Audio265958 owner;
    final AudioItem item;

    Audio265958_ShowTrackInfoRunnable(Audio265958 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    // From Runnable:
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.hideProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Buffers are built after all fields are set so they hold these values.
        owner.initialiseTrackInfoBuffers();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
