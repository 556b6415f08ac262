package com.mivorio.dev540217.app748421;

/**
 * Shows dialog 2 using only the item's fields; artist, album and year stay blank.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio265957 owner;
	final AudioItem          item;

	ShowTrackInfoRunnable(Audio265957 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Views are refreshed here before the fields are set and bound.
		owner.updateTrackInfoViews();
		owner.trackInfoTitle = item.c;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
