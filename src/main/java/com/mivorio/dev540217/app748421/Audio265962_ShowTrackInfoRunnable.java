/*
 * Handles the case with no result. After removing dialog 3 it calls resetTrackInfo and
 * hideRefreshAction. It then sets title and description from the captured item, blanks the other
 * four fields, calls populateTrackInfo and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265962_ShowTrackInfoRunnable implements Runnable {

	final Audio265962 outer;
	final AudioItem item;
	
	Audio265962_ShowTrackInfoRunnable(final Audio265962 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.hideRefreshAction();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.populateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
