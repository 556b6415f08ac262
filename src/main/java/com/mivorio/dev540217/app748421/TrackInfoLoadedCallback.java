/*
 * Fills the activity's track-info fields when the lookup finishes: it closes dialog 3, stops the
 * spinner, then rebuilds the list and opens dialog 2. Title and description come from the original
 * item, while artist, album and year come from the result.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoLoadedCallback implements TaskCallback<AudioItem>
{
	final Audio265932 activity;
	final AudioItem item;


	TrackInfoLoadedCallback(final Audio265932 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTaskComplete(final AudioItem trackInfo)
	{
		activity.removeDialog(3);
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setupRecyclerView();

		activity.showingTrackInfo = true;
		activity.resetTrackInfo();
		activity.showDialog(2);
	}
}
