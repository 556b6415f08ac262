package com.mivorio.dev540217.app748421;

final class Audio265953_MetadataListener implements TaskCallback<TrackInfo2> {
	final Audio265953 this$0;
	final AudioItem val$audioItem;

	Audio265953_MetadataListener(final Audio265953 this$0, final AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onTaskComplete(final TrackInfo2 trackInfo2) {
		this.this$0.onTrackInfoReady(this.val$audioItem, trackInfo2);
	}

	public final void onTrackInfoError(final String lastBadHtml, final int n) {
		// Only codes -3 and -1 keep the returned text. Every other code is ignored.
		switch (n) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = lastBadHtml;
				break;
			default:
				break;
		}
	}
}
