/*
 * Holds one screen and one item, and when run replaces the pending dialog 3 with the info dialog 2
 * built from that item alone.
 */
package com.mivorio.dev540217.app748421;

final class Audio265935_ShowTrackInfoRunnable implements Runnable {
    final Audio265935 outer;
    final AudioItem item;

    Audio265935_ShowTrackInfoRunnable(Audio265935 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows dialog 2 using only the item's title and description. Every other field is blanked.
     */
    @Override
    public final void run() {
    	outer.removeDialog(3);
		outer.hideRefreshItem();
		// Unlike Audio265935_TrackInfoLoadedCallback, this runs before the fields are assigned and
		// before showingTrackInfo is set to true.
		Audio265935.prepareTrackInfoDialog(outer);

    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.refreshPlaylistView();

    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }
}
