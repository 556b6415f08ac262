package com.mivorio.dev540217.app748421;

/**
 * Fills only the title and description from the item, and blanks every other track-info field
 * before showing dialog 2.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final Audio265964 audio;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(Audio265964 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio265964.stopRefreshAnimation(audio);
        Audio265964.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio265964.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
