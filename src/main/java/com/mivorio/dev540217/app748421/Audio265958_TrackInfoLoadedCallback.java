/*
 * Handles a finished track info lookup: it removes dialog 3, fills the owner's fields from the
 * item and the returned AudioItem, builds the buffers and shows dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265958_TrackInfoLoadedCallback implements TaskCallback<AudioItem>
{
    final Audio265958 owner;
    final AudioItem item;

    Audio265958_TrackInfoLoadedCallback(Audio265958 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    // From TaskCallback:
    @Override
    public final void onTaskComplete(AudioItem trackInfo)
    {
        owner.removeDialog(3);

        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;

        // With a null result, artist, album and year become empty strings, while title and
        // description still come from the item.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Buffers are built only after every field is set, and dialog 2 is shown after progress is
        // hidden.
        owner.initialiseTrackInfoBuffers();
        owner.showingTrackInfo = true;
        owner.hideProgress();
        owner.showDialog(2);
    }
}
