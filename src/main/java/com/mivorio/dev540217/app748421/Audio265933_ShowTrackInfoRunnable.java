/*
 * Opens dialog 2 for one AudioItem with only its title and description, after removing dialog 3;
 * the other track fields are set blank.
 */
package com.mivorio.dev540217.app748421;

final class Audio265933_ShowTrackInfoRunnable implements Runnable {
	final Audio265933 owner;
	final AudioItem item;
	Audio265933_ShowTrackInfoRunnable(Audio265933 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.updatePlaylistTrackInfoFromCast();
		// setResourceOverrides runs here before the fields are set, while
		// Audio265933_TrackInfoLoadedCallback calls it just before the dialog opens.
		owner.setResourceOverrides();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.startShoutcastMetadataMonitor();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
