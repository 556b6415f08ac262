package com.mivorio.dev540217.app748421;

final class Audio265953_ShowTrackInfoRunnable implements Runnable {
	final Audio265953 this$0;
	final AudioItem val$audioItem;

	Audio265953_ShowTrackInfoRunnable(final Audio265953 this$0, final AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshAnimation();
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.refreshPlaylistView();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
