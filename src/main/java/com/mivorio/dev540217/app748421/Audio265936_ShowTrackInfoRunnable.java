package com.mivorio.dev540217.app748421;

final class Audio265936_ShowTrackInfoRunnable implements Runnable {
	final Audio265936 owner;
	final AudioItem item;
	
	Audio265936_ShowTrackInfoRunnable(final Audio265936 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * The same display as a null result in Audio265936_TrackInfoLoadedCallback: only the title and
	 * description from item, with every other field blank.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
		this.owner.stopRefreshAnimation();
		this.owner.trackTitle = this.item.title;
		this.owner.trackAlbum = (this.owner.trackArtist = (this.owner.trackYear = ""));
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.refreshAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
