/*
 * When run, closes dialog 3 and opens dialog 2, filling the owner's track-info fields from the
 * item's own title and description and clearing artist, album, year and shoutcast.
 */
package com.mivorio.dev540217.app748421;

final class Audio265957_ShowTrackInfoRunnable implements Runnable {

	final Audio265957 owner;
	final AudioItem          item;

	Audio265957_ShowTrackInfoRunnable(Audio265957 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		// Views are updated here before this method assigns the new field values.
		owner.updateTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
