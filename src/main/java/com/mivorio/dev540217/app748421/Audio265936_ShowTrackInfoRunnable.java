package com.mivorio.dev540217.app748421;

final class Audio265936_ShowTrackInfoRunnable implements Runnable {
	final Audio265936 this$0;
	final AudioItem val$item;
	
	Audio265936_ShowTrackInfoRunnable(final Audio265936 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * The same display as a null result in Audio265936_TrackInfoLoadedCallback: only the title and
	 * description from val$item, with every other field blank.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshAnimation();
		this.this$0.stopRefreshAnimation();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackAlbum = (this.this$0.trackArtist = (this.this$0.trackYear = ""));
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.refreshAdapter();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
