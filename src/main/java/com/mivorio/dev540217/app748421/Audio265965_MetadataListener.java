/*
 * Passes a TrackInfo2 result, null included, with the captured item to showTrackInfo. onError
 * keeps the text on lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev540217.app748421;

final class Audio265965_MetadataListener implements TaskCallback<TrackInfo2> {
	final Audio265965 owner;
	final AudioItem item;

	Audio265965_MetadataListener(Audio265965 audio265965, AudioItem audioitem) {
		owner = audio265965;
		item = audioitem;
	}

	@Override
	public final void onTaskComplete(TrackInfo2 trackinfo2) {
		owner.showTrackInfo(item, trackinfo2);
	}

	public final void onError(String s, int i) {
		switch (i) {
		default:
			break;

		case -3: 
		case -1: 
			owner.lastBadHtml = s;
			break;
		}
	}
}
