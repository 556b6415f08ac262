/*
 * Runnable that resets Audio265956's track-info fields to this item's title and description,
 * blanks the rest and scrolls to the top. It then refreshes the playlist view and reopens dialog
 * 2.
 */
package com.mivorio.dev540217.app748421;

final class AudioReloadTask implements Runnable {
    final Audio265956 outer;
    final AudioItem item;

    AudioReloadTask(Audio265956 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopRefreshProgress();
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updatePlaylistView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
