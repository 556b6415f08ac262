/*
 * Handles the case with no result. It removes dialog 3, stops refreshing and calls resetTrackInfo.
 * It then sets title and description from the captured item, blanks the rest, refreshes the
 * playlist view and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265965_ShowTrackInfoRunnable implements Runnable {
	final Audio265965 owner;
	final AudioItem item;

	Audio265965_ShowTrackInfoRunnable(Audio265965 audio265965, AudioItem audioitem) {
		owner = audio265965;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshing();
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
