/*
 * Opens dialog 2 for one AudioItem with only its title and description after removing dialog 3.
 * The other track fields are blanked and the track list is refreshed.
 */
package com.mivorio.dev540217.app748421;

final class Audio265942_ShowTrackInfoRunnable implements Runnable {

  final Audio265942 owner;
  final AudioItem item;

  Audio265942_ShowTrackInfoRunnable(Audio265942 activity, AudioItem track) {
    this.owner = activity;
    this.item = track;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideRefreshAction();
    // updateTrackInfoViews runs here before the fields are set, while
    // Audio265942_TrackInfoLoadedCallback calls it after them.
    Audio265942.updateTrackInfoViews(owner);

    owner.trackInfoTitle = item.title;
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
