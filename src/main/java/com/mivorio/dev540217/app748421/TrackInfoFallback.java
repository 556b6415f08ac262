/*
 * Fills the owner's track info fields from the audio item alone, taking its title and description
 * and blanking artist, album, year and shoutcast, then removes dialog 3, refreshes the track list
 * and shows dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoFallback implements Runnable {
    final Audio265955 owner;
    final AudioItem item;

    TrackInfoFallback(Audio265955 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;
        // Blanked rather than left alone, so values from a previously shown track do not appear
        // beside this item's title.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
