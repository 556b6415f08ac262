/*
 * A callback for a track-info lookup: on success it passes the item and the result to the owner's
 * showTrackInfo.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoLookupListener implements TaskCallback<TrackInfo2> {
	private final Audio265966 owner;
	private final AudioItem item;

	TrackInfoLookupListener(Audio265966 audio265966, AudioItem item) {
		owner = audio265966;
		this.item = item;
	}

	@Override
	public final void onTaskComplete(TrackInfo2 trackInfo) {
		owner
				.showTrackInfo(item,
						trackInfo);
	}

	public final void onError(String lastBadHtml, int triedNum) {
		// Only codes -3 and -1 store the bad HTML on the owner; other codes keep the owner's
		// earlier value.
		switch (triedNum) {
		case -3:
		case -1:
			this.owner.lastBadHtml = lastBadHtml;
			break;
		default:
			break;
		}

	}
}
