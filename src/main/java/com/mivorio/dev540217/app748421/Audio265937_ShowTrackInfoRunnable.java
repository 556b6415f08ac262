/*
 * Shows dialog 2 for one AudioItem with just its title and url, after clearing the owner's earlier
 * track info and removing dialog 3.
 */
package com.mivorio.dev540217.app748421;

final class Audio265937_ShowTrackInfoRunnable implements Runnable {
    final Audio265937 owner;
    final AudioItem item;

    Audio265937_ShowTrackInfoRunnable(Audio265937 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio265937.clearTrackInfo(this.owner);
        Audio265937.endLookup(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        // The text must be rebuilt before showDialog(2), since onPrepareDialog copies infoText
        // into the dialog on each show. Empty fields are skipped, so title "A" and url "u" give
        // "A\nu".
        Audio265937.updateInfoText(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
