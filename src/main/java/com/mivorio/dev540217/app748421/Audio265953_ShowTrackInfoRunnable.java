/*
 * Shows dialog 2 for an item without fetched track data: after dialog 3 is removed and the refresh
 * animation stopped, only the item's title and description are filled in.
 */
package com.mivorio.dev540217.app748421;

final class Audio265953_ShowTrackInfoRunnable implements Runnable {
	final Audio265953 owner;
	final AudioItem audioItem;

	Audio265953_ShowTrackInfoRunnable(final Audio265953 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoTitle = this.audioItem.title;
		// Blanked so an earlier track's values do not carry over into the dialog.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		this.owner.refreshPlaylistView();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
