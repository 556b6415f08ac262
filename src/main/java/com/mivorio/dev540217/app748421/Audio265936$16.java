package com.mivorio.dev540217.app748421;

final class Audio265936$16 implements MetadataTask.AudioCallbackListener {
	final Audio265936 this$0;
	final AudioItem val$item;
	
	Audio265936$16(final Audio265936 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override public final void onMetadata(final TrackInfo2 result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}
	
	/**
	 * Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
	 */
	@Override 
	public final void onFetchError(final String s, int n) {
		switch (n) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = s;
			return;
		}
	}
}
