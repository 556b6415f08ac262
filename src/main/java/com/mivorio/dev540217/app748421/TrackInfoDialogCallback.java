/*
 * Fills the activity's track-info fields when a task returns an AudioItem, then rebinds the
 * playlist list and shows dialog 2, after removing dialog 3 and stopping the refresh animation.
 */
package com.mivorio.dev540217.app748421;

/**
 * Shows the track info dialog with the info received for an audio item.
 */
final class TrackInfoDialogCallback implements TaskCallback<AudioItem> {
    final Audio265934 activity;
    final AudioItem item;
    
    TrackInfoDialogCallback (Audio265934 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTaskComplete(AudioItem info) {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        
        final String nowPlayingItemName = item.title;
        final String nowPlayingItemExtra = item.description;
        activity.trackInfoTitle = nowPlayingItemName;
        // Title and description always come from the callback's own item; only artist, album and
        // year come from the result, and they are blanked to empty strings when it is null.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = nowPlayingItemExtra;
        
        activity.bindPlaylistList();
        
        activity.showingTrackInfo = true;
        // Prepared only after every field is set and showingTrackInfo is true.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
