package com.mivorio.dev540217.app748421;

final class Audio265936$17 implements TrackInfoListener {
	final Audio265936 this$0;
	final AudioItem val$item;
	
	Audio265936$17(final Audio265936 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 opens. A null trackInfo leaves artist, album and year
	 * blank, while title and description still come from val$item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		// Set before showDialog so that dialog 2 is built with track info marked as showing.
		this.this$0.showingTrackInfo = true;
		this.this$0.hideRefreshItem();
		this.this$0.showDialog(2);
	}
}
