package com.mivorio.dev540217.app748421;

final class Audio265936_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
	final Audio265936 this$0;
	final AudioItem val$item;
	
	Audio265936_TrackInfoLoadedCallback(final Audio265936 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 opens. A null trackInfo leaves artist, album and year
	 * blank, while title and description still come from val$item.
	 */
	@Override
	public final void onTaskComplete(final AudioItem trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshAnimation();
		this.this$0.trackTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		}
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.refreshAdapter();
		// Set before showDialog so that dialog 2 is built with track info marked as showing.
		this.this$0.showingTrackInfo = true;
		this.this$0.stopRefreshAnimation();
		this.this$0.showDialog(2);
	}
}
