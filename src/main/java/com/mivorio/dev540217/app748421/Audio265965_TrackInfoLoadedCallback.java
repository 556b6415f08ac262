/*
 * Takes a lookup's AudioItem result for the captured item. It removes dialog 3, stops refreshing
 * and writes the track info fields, then refreshes the playlist view and sets showingTrackInfo. It
 * calls resetTrackInfo right before showDialog(2).
 */
package com.mivorio.dev540217.app748421;

final class Audio265965_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
	final Audio265965 owner;
	final AudioItem item;

	Audio265965_TrackInfoLoadedCallback(Audio265965 audio265965, AudioItem audioitem) {
		owner = audio265965;
		item = audioitem;
	}

	@Override
	public final void onTaskComplete(AudioItem trackinfo) {
		owner.removeDialog(3);
		owner.stopRefreshing();
		owner.trackInfoTitle = item.title;
		// Null blanks artist, album and year to empty strings. Otherwise they are copied
		// unchanged.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.resetTrackInfo();
		owner.showDialog(2);
	}
}
