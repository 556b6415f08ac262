/*
 * Fills the owner's track fields from a tag lookup result and from the stored item's title and
 * description, then opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev540217.app748421;

final class Audio265933_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
	final Audio265933 owner;
	final AudioItem item;
	Audio265933_TrackInfoLoadedCallback(Audio265933 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}
	@Override
	public final void onTaskComplete(AudioItem trackInfo) {
		owner.removeDialog(3);
		owner.updatePlaylistTrackInfoFromCast();
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year are blanked, so no tags from an earlier track
		// remain.
		if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
		} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
		}
		// Cleared here: tags carry no stream status.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.startShoutcastMetadataMonitor();
		owner.showingTrackInfo = true;
		owner.setResourceOverrides();
		owner.showDialog(2);
	}
}
