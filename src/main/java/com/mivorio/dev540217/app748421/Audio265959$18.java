package com.mivorio.dev540217.app748421;

final class Audio265959$18
implements Runnable {
    final Audio265959 audio;
    final AudioItem item;

    Audio265959$18(Audio265959 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * The fallback when no track data is available: the same fields as the null case in
     * Audio265959$17, but access$5300 is called before the fields are set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio265959.access$5100(this.audio);
        Audio265959.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio265959.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
