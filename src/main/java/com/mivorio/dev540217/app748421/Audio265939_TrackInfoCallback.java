/*
 * Finishes a track info lookup for one AudioItem: it removes dialog 3, refills the owner's track
 * info fields and opens dialog 2. The item supplies the title and description, and the lookup
 * result supplies artist, album and year, which become empty strings when the result is null.
 */
package com.mivorio.dev540217.app748421;

final class Audio265939_TrackInfoCallback
    implements TaskCallback<AudioItem>
{

    Audio265939_TrackInfoCallback(Audio265939 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(AudioItem trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }

    final Audio265939 owner;
    final AudioItem item;
}
