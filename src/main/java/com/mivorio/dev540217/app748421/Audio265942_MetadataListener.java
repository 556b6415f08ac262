/*
 * Forwards a metadata lookup result for one AudioItem to the owner's showTrackInfoDialog. On error
 * codes -3 or -1 it keeps the given text in lastBadHtml; other codes change nothing.
 */
package com.mivorio.dev540217.app748421;

final class Audio265942_MetadataListener implements TaskCallback<TrackInfo2> {

  final Audio265942 owner;
  final AudioItem item;

  Audio265942_MetadataListener(Audio265942 activity, AudioItem item) {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onTaskComplete(TrackInfo2 trackInfo2) {
    owner.showTrackInfoDialog(item, trackInfo2);
  }

  public final void onError(String data, int errorCode) {
    switch (errorCode) {
    case -3:
    case -1:
      owner.lastBadHtml = data;
      break;
    default:
      break;
    }
  }
}
