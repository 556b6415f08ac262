package com.mivorio.dev540217.app748421;

final class AudioItemCallback implements TaskCallback<TrackInfo2> {
	final Audio265944 outer;
	final AudioItem item;

	AudioItemCallback(Audio265944 audio, AudioItem item) {

		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTaskComplete(TrackInfo2 audioInfo) {
		outer.showTrackInfoDialog(item, audioInfo);
	}

	public final void onError(String errmsg, int responseCode) {
		// Only response codes -3 and -1 keep the message in lastBadHtml. Every other error is
		// dropped.
		switch (responseCode) {
		case -3:
		case -1:
			outer.lastBadHtml = errmsg;
			break;
		default:
			break;
		}
	}
}
