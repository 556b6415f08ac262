package com.mivorio.dev540217.app748421;

final class AudioInfoCallback implements TrackInfoListener {
	final Audio265944 outer;
	final AudioItem item;

	AudioInfoCallback(Audio265944 audio, AudioItem item) {

		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		com.mivorio.dev540217.app748421.Audio265944.access$5100(outer);
		outer.trackInfoTitle = item.title;
		// A null trackInfo still shows the info, with artist, album and year as empty strings
		// rather than null. Title and description always come from the item.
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
		com.mivorio.dev540217.app748421.Audio265944.access$4900(outer);
		outer.showingTrackInfo = true;
		com.mivorio.dev540217.app748421.Audio265944.access$5300(outer);
		outer.showDialog(2);
	}
}
