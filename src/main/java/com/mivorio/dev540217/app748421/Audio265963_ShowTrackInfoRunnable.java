/*
 * Shows dialog 2 for an item without fetched details. It removes dialog 3 and dismisses both other
 * track dialogs, takes the title and description from the item, blanks the other four fields, and
 * formats them before marking track info as showing.
 */
package com.mivorio.dev540217.app748421;

final class Audio265963_ShowTrackInfoRunnable implements Runnable {
    final Audio265963 activity;
    final AudioItem item;

    Audio265963_ShowTrackInfoRunnable(final Audio265963 audio265963, final AudioItem item) {
        this.activity = audio265963;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoDialog();
        activity.dismissMissingTrackInfoDialog();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Runs only after all six fields are set, so it never formats values left over from an
        // earlier track.
        activity.formatTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
