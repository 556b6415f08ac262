/*
 * Passes a metadata lookup result for one AudioItem to the owner's showTrackInfo. onFetchError
 * stores the given text in lastBadHtml for codes -3 and -1, and returns without change for any
 * other code.
 */
package com.mivorio.dev540217.app748421;

final class Audio265936_MetadataListener implements TaskCallback<TrackInfo2> {
	final Audio265936 owner;
	final AudioItem item;
	
	Audio265936_MetadataListener(final Audio265936 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void onTaskComplete(final TrackInfo2 result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	public final void onFetchError(final String s, int n) {
		switch (n) {
		case -3:
		case -1:
			this.owner.lastBadHtml = s;
			return;
		}
	}
}
