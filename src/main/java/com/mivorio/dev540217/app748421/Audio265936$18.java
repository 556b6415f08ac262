package com.mivorio.dev540217.app748421;

final class Audio265936$18 implements Runnable {
	final Audio265936 this$0;
	final AudioItem val$item;
	
	Audio265936$18(final Audio265936 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * The same display as a null result in Audio265936$17: only the title and description from
	 * val$item, with every other field blank.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.hideRefreshItem();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoAlbum = (this.this$0.trackInfoArtist = (this.this$0.trackInfoYear = ""));
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
