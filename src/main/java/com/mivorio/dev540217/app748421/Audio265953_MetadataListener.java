/*
 * Relays a metadata lookup for one audio item to its Audio265953 owner, passing the item captured
 * at construction together with the fetched result to onTrackInfoReady.
 */
package com.mivorio.dev540217.app748421;

final class Audio265953_MetadataListener implements TaskCallback<TrackInfo2> {
	final Audio265953 owner;
	final AudioItem audioItem;

	Audio265953_MetadataListener(final Audio265953 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTaskComplete(final TrackInfo2 trackInfo2) {
		this.owner.onTrackInfoReady(this.audioItem, trackInfo2);
	}

	/**
	 * Code -1 overwrites owner.lastBadHtml, while code -2 leaves its earlier value.
	 */
	public final void onTrackInfoError(final String lastBadHtml, final int n) {
		// Only codes -3 and -1 keep the returned text. Every other code is ignored.
		switch (n) {
			case -3:
			case -1:
				this.owner.lastBadHtml = lastBadHtml;
				break;
			default:
				break;
		}
	}
}
