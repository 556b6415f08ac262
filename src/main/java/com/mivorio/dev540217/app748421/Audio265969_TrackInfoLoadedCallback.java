/*
 * Takes a lookup's AudioItem result for the captured item and writes the owner's track fields. It
 * uses static helpers of Audio265969 that take the owner: reset before writing, then
 * refreshTrackViews and updateTrackDisplay after. It then opens dialog 2.
 */
package com.mivorio.dev540217.app748421;

final class Audio265969_TrackInfoLoadedCallback
  implements TaskCallback<AudioItem>
{
  final Audio265969 owner;
  final AudioItem item;

  Audio265969_TrackInfoLoadedCallback(Audio265969 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTaskComplete(AudioItem trackInfo)
  {
    this.owner.removeDialog(3);
    Audio265969.resetTrackInfo(this.owner);
    this.owner.trackTitle = this.item.title;
    // A null result gives empty artist, album and year. Otherwise they are copied as they are,
    // nulls included.
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    Audio265969.refreshTrackViews(this.owner);
    this.owner.showingTrackInfo = true;
    Audio265969.updateTrackDisplay(this.owner);
    this.owner.showDialog(2);
  }
}
