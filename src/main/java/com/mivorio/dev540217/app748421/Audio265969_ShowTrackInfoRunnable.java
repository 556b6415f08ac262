/*
 * Shows dialog 2 for an item without fetched details. The track info is reset and the display
 * updated before the item's title and description are set and the other four fields are blanked.
 * The views are refreshed only after every field is set.
 */
package com.mivorio.dev540217.app748421;

final class Audio265969_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio265969 owner;
  final AudioItem item;

  Audio265969_ShowTrackInfoRunnable(Audio265969 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio265969.resetTrackInfo(this.owner);
    Audio265969.updateTrackDisplay(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    Audio265969.refreshTrackViews(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
