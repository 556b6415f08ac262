/*
 * Takes a lookup's AudioItem result for the captured item. It removes dialog 3, calls
 * dismissTrackInfoDialog and fills the track info fields. It then formats them, sets
 * showingTrackInfo, calls dismissMissingTrackInfoDialog and opens dialog 2. Title and description
 * come from the captured item.
 */
package com.mivorio.dev540217.app748421;

final class Audio265963_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
    final Audio265963 activity;
    final AudioItem item;

    Audio265963_TrackInfoLoadedCallback(final Audio265963 audio265963, final AudioItem item) {
        this.activity = audio265963;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(final AudioItem trackInfo) {
        activity.removeDialog(3);
        activity.dismissTrackInfoDialog();
        activity.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year. Otherwise the three values are copied
        // as they are.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.formatTrackInfo();
        activity.showingTrackInfo = true;
        // This dismissal runs after every field and the flag are set, directly before
        // showDialog(2).
        activity.dismissMissingTrackInfoDialog();
        activity.showDialog(2);
    }
}
