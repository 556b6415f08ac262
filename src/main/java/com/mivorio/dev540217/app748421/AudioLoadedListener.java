/*
 * Callback that fills Audio265956's track-info fields from a finished task. It stops the refresh
 * progress, refreshes the playlist view and opens dialog 2 showing this item's details.
 */
package com.mivorio.dev540217.app748421;

final class AudioLoadedListener implements TaskCallback<AudioItem> {
    final Audio265956 outer;
    final AudioItem item;

    AudioLoadedListener(Audio265956 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTaskComplete(AudioItem info) {
        this.outer.removeDialog(3);
        this.outer.stopRefreshProgress();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the info view. Artist, album and year are blanked instead of
        // keeping a previous item's values.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updatePlaylistView();
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoScrollY = 0;
        // All fields are set before showDialog(2), so the dialog reads this item's values.
        this.outer.showDialog(2);
    }
}
