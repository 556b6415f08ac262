/*
 * Fills the owner's track fields from a tag lookup result plus the stored item's title and
 * description, refreshes the track list and opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265942_TrackInfoLoadedCallback implements TaskCallback<AudioItem> {

  final Audio265942 owner;
  final AudioItem item;

  Audio265942_TrackInfoLoadedCallback(Audio265942 activity, AudioItem item) {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onTaskComplete(AudioItem trackInfo) {
    owner.removeDialog(3);
    owner.hideRefreshAction();

    owner.trackInfoTitle = item.title;
    // A null result gives blank artist, album and year instead of the previous track's values.
    if(trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      // error fetching track info
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackList();

    owner.showingTrackInfo = true;
    // This runs after every field and showingTrackInfo are set, just before dialog 2 opens.
    Audio265942.updateTrackInfoViews(owner);
    owner.showDialog(2);
  }
}
