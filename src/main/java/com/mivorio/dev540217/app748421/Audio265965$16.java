package com.mivorio.dev540217.app748421;

final class Audio265965$16 implements TrackInfoFetcher.AudioCallbackListener {
	final Audio265965 owner;
	final AudioItem item;

	Audio265965$16(Audio265965 audio265965, AudioItem audioitem) {
		owner = audio265965;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		Audio265965.access$3100(owner, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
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
