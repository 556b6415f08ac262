package com.mivorio.dev540217.app748421;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	final Audio265957 owner;
	final AudioItem          item;

	ShowTrackInfoCallback(Audio265957 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void a(TrackInfo trackInfo) {
		// Dialog 3 and any old track info are cleared first, so no values from a previous track
		// remain.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.c;
		// A null trackInfo still opens dialog 2, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.c;
			owner.trackInfoAlbum = trackInfo.d;
			owner.trackInfoYear = trackInfo.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}

}
