package com.mivorio.dev540217.app748421;

final class TrackInfoDialogCallback
    implements TrackInfoListener {

    final Audio265970 outer;
    final AudioItem item;

    TrackInfoDialogCallback(Audio265970 _wrapped, AudioItem audioItem) {
        outer = _wrapped;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        outer.removeDialog(3);
        Audio265970.access$5100(outer);
        outer.trackTitle = item.title;
        // A null info still opens dialog 2, with artist, album and year left empty. Title and
        // location always come from the item.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The comment field is always cleared, whatever the info holds.
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio265970.access$4900(outer);
        outer.showTrackInfo = true;
        Audio265970.access$5300(outer);
        outer.showDialog(2);
    }
}
