/*
 * Handles the case with no lookup result. It removes dialog 3 and hides the refresh action, then
 * writes title and description from the captured item and blanks the other fields. It binds the
 * playlist and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265961_ShowTrackInfoRunnable
implements Runnable
{
    final Audio265961 activity;

    Audio265961_ShowTrackInfoRunnable(Audio265961 audio265961, AudioItem audioitem)
    {
        activity = audio265961;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // Here adjustScreenLayout runs before any field is written. The loaded callback calls it
        // only after the fields are written.
        activity.adjustScreenLayout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindPlaylist();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
