/*
 * Passes a TrackInfo2 result and the captured item to showTrackInfo. onError stores the error text
 * on lastBadHtml when the code matches.
 */
package com.mivorio.dev540217.app748421;

final class Audio265969_MetadataListener
  implements TaskCallback<TrackInfo2>
{
  final Audio265969 owner;
  final AudioItem item;

  Audio265969_MetadataListener(Audio265969 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTaskComplete(TrackInfo2 metadata)
  {
    // A null metadata result is forwarded unchanged.
    this.owner.showTrackInfo(this.item, metadata);
  }

  public final void onError(String html, int errorCode)
  {
    // Only the messages of error codes -3 and -1 are kept
    switch (errorCode)
    {
      case -3:
      case -1:
        this.owner.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
