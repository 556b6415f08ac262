package com.mivorio.dev540217.app748421;

final class Audio265969$17
  implements TrackInfoListener
{
  final Audio265969 this$0;
  final AudioItem val$item;

  Audio265969$17(Audio265969 paramAudio265969, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio265969;
    this.val$item = paramAudioItem;
  }

  /**
   * The title and url always come from the item. When the info is null, artist, album and year
   * become empty strings.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio265969.resetTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoUrl = this.val$item.url;
    Audio265969.refreshTrackViews(this.this$0);
    // Marked available only after every field and the views are filled, just before the display
    // update and showDialog(2).
    this.this$0.trackInfoAvailable = true;
    Audio265969.updateTrackDisplay(this.this$0);
    this.this$0.showDialog(2);
  }
}
