/*
 * A Runnable that shows track info for an item without looked-up metadata. It closes dialog 3 and
 * stops the refresh indicator. It then fills the owner's track-info fields from the item's title
 * and description, blanks the rest and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265966_ShowTrackInfoRunnable implements Runnable {
	private final Audio265966 owner;
	private final AudioItem item;

	Audio265966_ShowTrackInfoRunnable(Audio265966 audio265966, AudioItem item) {
		owner = audio265966;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The refresh progress stops
		this.owner
				.hideRefreshAction();
		this.owner.refreshTrackInfo();
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner
				.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
