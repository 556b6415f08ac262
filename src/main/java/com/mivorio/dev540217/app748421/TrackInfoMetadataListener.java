package com.mivorio.dev540217.app748421;

/**
 * Listener that receives track info for an item.
 */
final class TrackInfoMetadataListener implements TaskCallback<TrackInfo2> {

	// Local store for the local activity.
	final Audio265943 activity;
	
	// Local store for the requesting item.
	final AudioItem item;

	/**
	 * Constructor saves the provided params.
	 * @param activity Associated activity
	 * @param item Associated item
	 */
	TrackInfoMetadataListener(Audio265943 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows the provided track infos.
	 */
	@Override
	public final void onTaskComplete(TrackInfo2 track_info) {
		// The metadata is shown for the item this listener was created with, not the activity's
		// current item.
		activity.showTrackInfo(item, track_info);
	}

    /**
     * Stores the provided error for response codes -3 and -1.
     */
	public final void onError(String error, int response_code) {
        // Only codes -3 and -1 keep the error HTML. Any other code is ignored.
        switch (response_code) {
            case -3:
            case -1:
                activity.lastErrorHtml = error;
                break;
            default:
                break;
        }
	}
}
