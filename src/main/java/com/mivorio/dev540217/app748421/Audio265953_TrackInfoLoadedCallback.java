/*
 * Takes a lookup's AudioItem result for the captured item and fills the owner's track info fields.
 * It refreshes the playlist view, sets showingTrackInfo, zeroes the scroll offset and opens dialog
 * 2. Title and description come from the captured item.
 */
package com.mivorio.dev540217.app748421;

final class Audio265953_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
	final Audio265953 owner;
	final AudioItem audioItem;

	Audio265953_TrackInfoLoadedCallback(final Audio265953 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTaskComplete(final AudioItem trackInfo) {
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
		this.owner.trackInfoTitle = this.audioItem.title;
		// Null gives empty artist, album and year. Otherwise the three values are copied as they
		// are, nulls included.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		this.owner.refreshPlaylistView();
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
}
