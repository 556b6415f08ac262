/*
 * Shows the track-info dialog 2 using only the item's title and description, after removing dialog
 * 3 and hiding refresh progress. Artist, album, year and trackInfoShoutcast are cleared to empty
 * strings.
 */
package com.mivorio.dev540217.app748421;

final class AudioInfoRunnable implements Runnable {
	final Audio265944 outer;
	final AudioItem item;

	AudioInfoRunnable(Audio265944 audio, AudioItem item) {

		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.resetTrackInfoScroll();
		outer.trackInfoTitle = item.title;

		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
