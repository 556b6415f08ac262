/*
 * The item supplies title and description, while the loaded result supplies only artist, album and
 * year. Every trackInfo field and showingTrackInfo are assigned before refreshTrackInfoState and
 * showDialog(2) run, so both see the new values.
 */
package com.mivorio.dev540217.app748421;

/**
 * Fills the owner's track info from the loaded result and replaces dialog 3 with dialog 2.
 */
final class Audio265955_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
    final Audio265955 owner;
    final AudioItem item;

    Audio265955_TrackInfoLoadedCallback(Audio265955 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(AudioItem trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
