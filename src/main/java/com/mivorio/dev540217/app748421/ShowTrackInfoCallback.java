/*
 * When the lookup finishes, closes dialog 3, stops the refresh animation and fills the owner's
 * track-info fields before opening dialog 2. The title and description always come from the
 * original item, and artist, album and year come from the result.
 */
package com.mivorio.dev540217.app748421;

final class ShowTrackInfoCallback implements TaskCallback<AudioItem> {

	final Audio265957 owner;
	final AudioItem          item;

	ShowTrackInfoCallback(Audio265957 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTaskComplete(AudioItem trackInfo) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank rather than keeping the previous
		// track's values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		// Views are refreshed only after every field has been assigned, so the dialog shows the
		// new values.
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}

}
