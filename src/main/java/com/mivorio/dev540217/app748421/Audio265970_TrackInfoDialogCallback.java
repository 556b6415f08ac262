/*
 * Takes a lookup's AudioItem result for the captured item. It removes dialog 3, stops the refresh
 * animation and writes the info fields, then updates the list and sets showingTrackInfo. It calls
 * resetTrackInfo just before opening dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265970_TrackInfoDialogCallback
    implements TaskCallback<AudioItem> {

    final Audio265970 outer;
    final AudioItem item;

    Audio265970_TrackInfoDialogCallback(Audio265970 _wrapped, AudioItem audioItem) {
        outer = _wrapped;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(AudioItem info) {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.infoTitle = item.title;
        // With a null result, artist, album and year become empty strings. Otherwise they are
        // copied unchanged, null values included.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.updateList();
        outer.showingTrackInfo = true;
        outer.resetTrackInfo();
        outer.showDialog(2);
    }
}
