package com.mivorio.dev540217.app748421;

/**
 * Forwards metadata results for the item captured at construction to Audio265969.
 */
final class Audio265969_MetadataListener
  implements TaskCallback<TrackInfo2>
{
  final Audio265969 this$0;
  final AudioItem val$item;

  Audio265969_MetadataListener(Audio265969 paramAudio265969, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio265969;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTaskComplete(TrackInfo2 paramTrackInfo2)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo2);
  }

  public final void onError(String paramString, int paramInt)
  {
    // Only the messages of error codes -3 and -1 are kept
    switch (paramInt)
    {
      case -3:
      case -1:
        // Any other code leaves the stored message unchanged.
        this.this$0.lastBadHtml = paramString;
        break;
      default:
        break;
    }
  }
}
