/*
 * Sets the owner's info fields from a tag lookup result plus the stored item's title and url,
 * rebuilds the dialog text and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265937_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {
    final Audio265937 owner;
    final AudioItem item;

    Audio265937_TrackInfoLoadedCallback(Audio265937 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(AudioItem info) {
        this.owner.removeDialog(3);
        // clearTrackInfo resets every info field and showingTrackInfo, so nothing from an earlier
        // track shows.
        Audio265937.clearTrackInfo(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null result leaves artist, album and year blank; a null field inside a result is
        // skipped by updateInfoText and adds no line.
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        Audio265937.updateInfoText(this.owner);
        this.owner.showingTrackInfo = true;
        Audio265937.endLookup(this.owner);
        this.owner.showDialog(2);
    }
}
