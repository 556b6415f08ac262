package com.mivorio.dev540217.app748421;

final class Audio265936_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
	final Audio265936 owner;
	final AudioItem item;
	
	Audio265936_TrackInfoLoadedCallback(final Audio265936 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 opens. A null trackInfo leaves artist, album and year
	 * blank, while title and description still come from item.
	 */
	@Override
	public final void onTaskComplete(final AudioItem trackInfo) {
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		}
		else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.refreshAdapter();
		// Set before showDialog so that dialog 2 is built with track info marked as showing.
		this.owner.showingTrackInfo = true;
		this.owner.stopRefreshAnimation();
		this.owner.showDialog(2);
	}
}
