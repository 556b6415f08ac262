package com.mivorio.dev540217.app748421;

final class TrackInfoResetRunnable implements Runnable {

    final Audio265970 outer;
    final AudioItem item;

    TrackInfoResetRunnable(Audio265970 _wrapped, AudioItem audioItem) {
        outer = _wrapped;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This matches the null-info path of TrackInfoDialogCallback: every metadata field is
        // blanked. Here, though, access$5300 runs before the fields are set.
        outer.removeDialog(3);
        Audio265970.access$5100(outer);
        Audio265970.access$5300(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio265970.access$4900(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
