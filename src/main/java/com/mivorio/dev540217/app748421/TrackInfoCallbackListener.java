package com.mivorio.dev540217.app748421;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    private final Audio265964 audio;
    private final AudioItem item;
    
    TrackInfoCallbackListener(Audio265964 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio265964.stopRefreshAnimation(audio);
        audio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from the previous track are not
        // shown.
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
        Audio265964.updateTrackInfoViews(audio);
        // All fields are filled and the views updated before the flag is set and dialog 2 is
        // shown.
        audio.showingTrackInfo = true;
        Audio265964.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
