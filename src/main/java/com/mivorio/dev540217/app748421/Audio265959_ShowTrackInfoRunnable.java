package com.mivorio.dev540217.app748421;

final class Audio265959_ShowTrackInfoRunnable
implements Runnable {
    final Audio265959 audio;
    final AudioItem item;

    Audio265959_ShowTrackInfoRunnable(Audio265959 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * The fallback when no track data is available: the same fields as the null case in
     * Audio265959_TrackInfoLoadedCallback, but markInfoDialogShowing is called before the fields are
     * set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopRefreshSpinner();
        Audio265959.markInfoDialogShowing(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setupList();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
