/*
 * Handles a finished track-info lookup. It closes dialog 3, fills the owner's track-info fields
 * from the item and the result, and then shows dialog 2. When the result is null, artist, album
 * and year are left blank.
 */
package com.mivorio.dev540217.app748421;

final class AudioInfoReadyListener implements TaskCallback<AudioItem> {
	final Audio265941 owner;
	final AudioItem item;
	
	AudioInfoReadyListener(Audio265941 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTaskComplete(final AudioItem trackInfo) {
		owner.removeDialog(3);
		// Show info even if null
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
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
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}	
}
