/*
 * Fills the owner's track-info fields from a completed task and opens dialog 2. Title and
 * description always come from the stored item. Artist, album and year come from the result, or
 * are blank when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoReceiver implements TaskCallback<AudioItem> {
    final Audio265946 owner;
    final AudioItem item;

    TrackInfoReceiver(Audio265946 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(AudioItem track) {
        owner.removeDialog(3);
        owner.stopRefreshIndicator();
        owner.trackInfoTitle = item.title;
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else { // no track info available
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackList();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
