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
        // blanked. Here, though, endLookup runs before the fields are set.
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.resetTrackInfo();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.updateList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
