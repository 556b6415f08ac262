package com.mivorio.dev540217.app748421;

/**
 * Forwards metadata results for the item captured at construction to Audio265969.
 */
final class Audio265969$16
  implements MetadataTask.AudioCallbackListener
{
  final Audio265969 this$0;
  final AudioItem val$item;

  Audio265969$16(Audio265969 paramAudio265969, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio265969;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfo2 paramTrackInfo2)
  {
    Audio265969.showTrackInfo(this.this$0, this.val$item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only the messages of error codes -3 and -1 are kept
    switch (paramInt)
    {
      case -3:
      case -1:
        // Any other code leaves the stored message unchanged.
        this.this$0.metadataErrorMessage = paramString;
        break;
      default:
        break;
    }
  }
}
