/*
 * Shows basic track details taken from the audio item itself. It clears dialog 3 and the refresh
 * indicator, fills title and description from the item, blanks the other fields and opens dialog
 * 2.
 */
package com.mivorio.dev540217.app748421;

final class FallbackTrackInfoRunnable implements Runnable {
    final Audio265946 owner;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio265946 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshIndicator();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
