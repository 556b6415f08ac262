/*
 * Passes a metadata lookup result for one AudioItem to the owner's showTrackInfo; onResolverError
 * keeps the given text in lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev540217.app748421;

final class Audio265935_MetadataListener implements TaskCallback<TrackInfo2> {
	final Audio265935 outer;
	final AudioItem item;

	Audio265935_MetadataListener(Audio265935 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTaskComplete(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	public final void onResolverError(String rawHtml, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = rawHtml;
			break;
		}		
	}
}
