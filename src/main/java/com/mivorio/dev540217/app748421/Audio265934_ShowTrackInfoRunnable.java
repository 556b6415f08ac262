/*
 * Removes dialog 3, stops the refresh animation, fills the activity's track-info fields from only
 * the item's title and description, rebinds the playlist list and shows dialog 2.
 */
package com.mivorio.dev540217.app748421;

/**
 * Shows the track info dialog with only the audio item's own title
 * and description.
 */
final class Audio265934_ShowTrackInfoRunnable implements Runnable {

    final Audio265934 activity;
    final AudioItem item;
    
    Audio265934_ShowTrackInfoRunnable (Audio265934 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run () {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        // Prepared before the fields are set, whereas TrackInfoDialogCallback prepares after
        // setting them.
        activity.prepareTrackInfoDialog();
        
        final String nowPlayingItemName = item.title;
        final String nowPlayingItemExtra = item.description;
        activity.trackInfoTitle = nowPlayingItemName;
        // Artist, album, year and shoutcast are blanked so nothing from an earlier track remains.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = nowPlayingItemExtra;
        
        activity.bindPlaylistList();
        
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
