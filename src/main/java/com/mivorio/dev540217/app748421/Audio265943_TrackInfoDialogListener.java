package com.mivorio.dev540217.app748421;

/**
 * Listener that shows the track info dialog for an item.
 */
final class Audio265943_TrackInfoDialogListener implements TaskCallback<AudioItem> {

	// Local store for the local activity.
	final Audio265943 activity;
	
	// Local store for the requesting item.
	final AudioItem item;

	/**
	 * Constructor saves the provided params.
	 * @param activity Associated activity
	 * @param item Associated item
	 */
	Audio265943_TrackInfoDialogListener(Audio265943 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows the provided track infos.
	 */
	@Override
	public final void onTaskComplete(AudioItem track_info) {
        // Dismiss the progress dialog; it's replaced by the track info dialog.
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (track_info != null) {
            activity.trackInfoArtist = track_info.artist;
            activity.trackInfoAlbum = track_info.album;
            activity.trackInfoYear = track_info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		// The previous track info is dismissed only after the new fields are prepared, then dialog
		// 2 replaces it.
		activity.dismissTrackInfo();
		activity.showDialog(2);
	}

}
