/*
 * When the AudioItem lookup finishes, this removes dialog 3, copies the title and description from
 * the bound item and the artist, album and year from the result, then refreshes the playlist view
 * and shows dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoCallbackListener implements TaskCallback<AudioItem> {
    private final Audio265964 audio;
    private final AudioItem item;
    
    TrackInfoCallbackListener(Audio265964 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }
    
    @Override
    public final void onTaskComplete(AudioItem info) {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        // The dialog is prepared only after every field is set.
        Audio265964.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
