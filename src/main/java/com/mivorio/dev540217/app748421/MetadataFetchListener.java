/*
 * Passes fetched TrackInfo2 metadata, together with the item it belongs to, to the activity's
 * showTrackInfo, and keeps the raw response on the activity for some status codes.
 */
package com.mivorio.dev540217.app748421;

final class MetadataFetchListener implements TaskCallback<TrackInfo2>
{
	final Audio265932 activity;
	final AudioItem item;


	MetadataFetchListener(final Audio265932 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTaskComplete(final TrackInfo2 metadata)
	{
		activity.showTrackInfo(item, metadata);
	}


	public final void onRawResponse(final String rawHtml, final int httpStatusCode)
	{
		// Only codes -3 and -1 store the raw text in lastBadHtml; any other code leaves it
		// unchanged.
		switch (httpStatusCode)
		{
			case -3:
			case -1:
				activity.lastBadHtml = rawHtml;
				break;
			default:
				break;
		}
	}
}
