/*
 * Fills the Audio265964 track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast blank, then refreshes the playlist view and shows dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265964_ShowTrackInfoRunnable implements Runnable {
    private final Audio265964 audio;
    private final AudioItem item;
    
    Audio265964_ShowTrackInfoRunnable(Audio265964 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }
    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown.
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        Audio265964.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
