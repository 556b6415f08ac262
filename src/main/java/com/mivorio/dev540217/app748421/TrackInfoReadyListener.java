/*
 * A callback that fills the owner's track-info fields when the AudioItem result arrives, then
 * refreshes the views and opens dialog 2. Title and description always come from the original
 * item.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoReadyListener implements TaskCallback<AudioItem> {
	private final Audio265966 owner;
	private final AudioItem item;

	TrackInfoReadyListener(Audio265966 audio265966,
			AudioItem item) {
		owner = audio265966;
		this.item = item;
	}

	@Override
	public final void onTaskComplete(AudioItem trackInfo) {
		this.owner.removeDialog(3);
		// The refresh progress stops
		this.owner
				.hideRefreshAction();
		// Title always comes from the item
		this.owner.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year, not nulls.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner
				.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		this.owner.refreshTrackInfo();
		this.owner.showDialog(2);
	}
}
