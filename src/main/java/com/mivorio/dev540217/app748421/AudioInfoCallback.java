/*
 * Completion callback for a track-info task on the Audio265944 activity. It removes dialog 3,
 * copies the title and description from the item and the artist, album and year from the result,
 * refreshes the list and then shows dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class AudioInfoCallback implements TaskCallback<AudioItem> {
	final Audio265944 outer;
	final AudioItem item;

	AudioInfoCallback(Audio265944 audio, AudioItem item) {

		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTaskComplete(AudioItem trackInfo) {
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// With no result, these fields become empty strings rather than null; title and
			// description still come from the item.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoScroll();
		outer.showDialog(2);
	}
}
