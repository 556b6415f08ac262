/*
 * Takes a lookup's AudioItem result for the captured item and writes the activity's track info
 * fields. It then binds the playlist, sets showingTrackInfo, adjusts the layout and opens dialog
 * 2. Title and description always come from the captured item.
 */
package com.mivorio.dev540217.app748421;

final class Audio265961_TrackInfoLoadedCallback
implements TaskCallback<AudioItem>
{
    final Audio265961 activity;

    Audio265961_TrackInfoLoadedCallback(Audio265961 audio265961, AudioItem audioitem)
    {
        activity = audio265961;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(AudioItem trackinfo)
    {
        // Dialog 3 is removed and the refresh progress hidden before dialog 2 is shown.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // Null yields empty artist, album and year. A non-null result's values are copied as they
        // are, null ones included.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindPlaylist();
        activity.showingTrackInfo = true;
        activity.adjustScreenLayout();
        activity.showDialog(2);
    }

    final AudioItem item;
}
