package com.mivorio.dev540217.app748421;

/**
 * Runnable to display track info for an item without retrieved metadata.
 */
final class TrackInfoRunnable implements Runnable {

	// Local store for the local activity.
	final Audio265943 activity;
	
	// Local store for the requesting item.
	final AudioItem item;

	/**
	 * Constructor saves the provided params.
	 * @param activity Associated activity
	 * @param item Associated item
	 */
	TrackInfoRunnable(Audio265943 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows the provided track infos.
	 */
	@Override
	public final void run() {
        // Dismiss the progress dialog; it's replaced by the track info dialog.
		activity.removeDialog(3);
		activity.hideRefreshAction();
		// The old info is dismissed before the fields are overwritten. Only the title and
		// description come from the item.
		activity.dismissTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
