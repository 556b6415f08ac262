/*
 * Takes the AudioItem result of a track lookup for one captured item. It removes dialog 3, fills
 * the outer screen's track info fields and opens dialog 2. Title and description always come from
 * the captured item, not from the result.
 */
package com.mivorio.dev540217.app748421;

final class Audio265951_TrackInfoLoadedCallback
    implements TaskCallback<AudioItem>
{
    final Audio265951 outer;
    final AudioItem item;

    Audio265951_TrackInfoLoadedCallback(Audio265951 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(AudioItem trackinfo)
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year to empty strings. A non-null result copies
        // them as they are, so a null year stays null.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistList();
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
