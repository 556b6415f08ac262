/*
 * Passes the loaded TrackInfo2 and its item to the owner's showTrackInfo. On error, it keeps the
 * returned HTML in the owner only for codes -3 and -1.
 */
package com.mivorio.dev540217.app748421;

final class AudioLoadCallback implements TaskCallback<TrackInfo2> {
	final Audio265941 owner;
	final AudioItem item;
	
	AudioLoadCallback(Audio265941 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTaskComplete(TrackInfo2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	public final void onError(String html, int httpStatus) {
		switch (httpStatus) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default: // Ignore
		}
	}	
}
