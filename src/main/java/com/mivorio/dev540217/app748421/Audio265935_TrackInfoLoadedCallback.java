/*
 * Fills the owner's track fields from a tag lookup result plus the stored item's title and
 * description, refreshes the playlist view and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265935_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
	final Audio265935 outer;
	final AudioItem item;

    Audio265935_TrackInfoLoadedCallback(Audio265935 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(AudioItem trackInfo) {
    	outer.removeDialog(3);
		outer.hideRefreshItem();

    	outer.trackInfoTitle = item.title;
    	// A null result gives blank artist, album and year rather than keeping the previous
    	// values.
    	if (trackInfo != null) {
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

    	outer.refreshPlaylistView();

    	outer.showingTrackInfo = true;
    	// prepareTrackInfoDialog runs only after every field and showingTrackInfo are set, right
    	// before dialog 2 is shown.
    	Audio265935.prepareTrackInfoDialog(outer);
    	outer.showDialog(2);
    }
}
