/*
 * Passes fetched metadata with its item to owner.showTrackInfo; a() stores the given HTML on the
 * owner for status -3 or -1 and ignores every other status.
 */
package com.mivorio.dev540217.app748421;

final class MetadataTrackListener implements TaskCallback<TrackInfo2> {

	final Audio265957 owner;
	final AudioItem   item;

	MetadataTrackListener(Audio265957 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onTaskComplete(TrackInfo2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	public final void a(String html, int status) {
		switch (status) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
