/*
 * Shows track info built from the item alone: it closes dialog 3, stops the refresh spinner,
 * resets the activity's track-info fields, sets title and description from the item with artist,
 * album, year and shoutcast blank, rebuilds the list and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio265932 activity;
	final AudioItem item;


	ShowTrackInfoRunnable(final Audio265932 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopRefreshSpinner();

		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setupRecyclerView();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
