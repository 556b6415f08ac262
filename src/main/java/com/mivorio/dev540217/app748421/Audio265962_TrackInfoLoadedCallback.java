/*
 * Takes a lookup's AudioItem result for the captured item. It removes dialog 3, calls
 * resetTrackInfo, writes the track info fields and calls populateTrackInfo. It hides the refresh
 * action last, just before showing dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265962_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {

	final Audio265962 outer;
	final AudioItem item;

	Audio265962_TrackInfoLoadedCallback(final Audio265962 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTaskComplete(final AudioItem trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// Null blanks artist, album and year. Otherwise they are copied unchanged, nulls included.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.populateTrackInfo();
		outer.showingTrackInfo = true;
		outer.hideRefreshAction();
		outer.showDialog(2);
	}
}
