/*
 * Sends a TrackInfo2 result, null included, with the captured item to showTrackInfo. onError keeps
 * the error text on lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev540217.app748421;

final class Audio265962_MetadataListener implements TaskCallback<TrackInfo2> {

	final Audio265962 outer;
	final AudioItem item;

	Audio265962_MetadataListener(final Audio265962 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTaskComplete(final TrackInfo2 metadata) {
		outer.showTrackInfo(item, metadata);
	}

	public final void onError(final String error, final int code) {
		switch(code) {
			case -3:
			case -1:
				outer.lastBadHtml = error;
				break;
			default: break;
		}
	}
}
