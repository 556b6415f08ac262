/*
 * Hands a metadata lookup result for one AudioItem to the owner's showTrackInfo, and on error
 * codes -3 or -1 keeps the given text in lastBadHtml.
 */
package com.mivorio.dev540217.app748421;

final class Audio265933_MetadataListener implements TaskCallback<TrackInfo2> {
	final Audio265933 owner;
	final AudioItem item;
	Audio265933_MetadataListener(Audio265933 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}
	@Override
	public final void onTaskComplete(TrackInfo2 metadata) {
		owner.showTrackInfo(item, metadata);
	}
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
