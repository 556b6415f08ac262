package com.mivorio.dev540217.app748421;

final class Audio265935$16 implements TrackInfoResolver.AudioCallbackListener {
	final Audio265935 outer;
	final AudioItem item;

	Audio265935$16(Audio265935 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackResolved(TrackInfo2 trackInfo) {
		Audio265935.showTrackInfo(outer, item, trackInfo);
	}

	@Override
	public final void onResolverError(String rawHtml, int code) {
		// Only codes -3 and -1 keep the raw HTML on outer. Any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = rawHtml;
			break;
		}		
	}
}
