package com.mivorio.dev540217.app748421;

final class Audio265969_TrackInfoLoadedCallback
  implements TaskCallback<AudioItem>
{
  final Audio265969 this$0;
  final AudioItem val$item;

  Audio265969_TrackInfoLoadedCallback(Audio265969 paramAudio265969, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio265969;
    this.val$item = paramAudioItem;
  }

  /**
   * The title and url always come from the item. When the info is null, artist, album and year
   * become empty strings.
   */
  @Override
  public final void onTaskComplete(AudioItem paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio265969.resetTrackInfo(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio265969.refreshTrackViews(this.this$0);
    // Marked available only after every field and the views are filled, just before the display
    // update and showDialog(2).
    this.this$0.showingTrackInfo = true;
    Audio265969.updateTrackDisplay(this.this$0);
    this.this$0.showDialog(2);
  }
}
