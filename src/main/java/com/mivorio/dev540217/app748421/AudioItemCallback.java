package com.mivorio.dev540217.app748421;

final class AudioItemCallback implements AudioInfoFetcher.AudioCallbackListener {
	final Audio265944 outer;
	final AudioItem item;

	AudioItemCallback(Audio265944 audio, AudioItem item) {

		outer = audio;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(AudioInfo audioInfo) {
		com.mivorio.dev540217.app748421.Audio265944.access$3100(outer, item,
				audioInfo);
	}

	@Override
	public final void onError(String errmsg, int responseCode) {
		// Only response codes -3 and -1 keep the message in lastErrorHtml. Every other error is
		// dropped.
		switch (responseCode) {
		case -3:
		case -1:
			outer.lastErrorHtml = errmsg;
			break;
		default:
			break;
		}
	}
}
