/*
 * A callback for a finished track-info task that swaps dialog 3 for dialog 2 on the owner
 * activity. It fills the owner's track-info fields from the original item and, when the task
 * returned one, from the result item.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoDialogListener implements TaskCallback<AudioItem>{
    final AudioItem item;
    final Audio265931 owner;

    TrackInfoDialogListener(Audio265931 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
        
    }

    @Override
    public final void onTaskComplete(AudioItem trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();

        // Title and description always come from the item this listener was built with, never from
        // the result.
        owner.trackInfoTitle = item.title;
        
        // A null result leaves artist, album and year empty, so none of them keeps an earlier
        // value.
        if(trackinfo != null)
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

        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
