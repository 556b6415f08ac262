package com.mivorio.dev540217.app748421;

final class Audio265969_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio265969 this$0;
  final AudioItem val$item;

  Audio265969_ShowTrackInfoRunnable(Audio265969 paramAudio265969, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio265969;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio265969.resetTrackInfo(this.this$0);
    Audio265969.updateTrackDisplay(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio265969.refreshTrackViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
