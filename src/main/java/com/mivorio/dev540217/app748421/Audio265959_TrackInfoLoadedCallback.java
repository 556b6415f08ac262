/*
 * Takes a lookup's AudioItem result for the captured item and removes dialog 3. It stops the
 * refresh spinner and fills the track info fields. It then calls setupList, sets showingTrackInfo
 * and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265959_TrackInfoLoadedCallback
implements TaskCallback<AudioItem> {
    final Audio265959 audio;
    final AudioItem item;

    Audio265959_TrackInfoLoadedCallback(Audio265959 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTaskComplete(AudioItem trackInfo) {
        this.audio.removeDialog(3);
        this.audio.stopRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year become empty strings. Otherwise they are
        // copied unchanged, so null values pass through.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setupList();
        this.audio.showingTrackInfo = true;
        // Here markInfoDialogShowing comes after every field and the flag are set, directly before
        // showDialog(2).
        Audio265959.markInfoDialogShowing(this.audio);
        this.audio.showDialog(2);
    }
}
