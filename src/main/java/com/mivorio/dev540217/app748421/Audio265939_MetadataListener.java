/*
 * Receives a metadata task's result for one AudioItem and passes the metadata and the item to the
 * owner's showTrackInfoDialog. For error types -3 and -1 it stores the error message in the
 * owner's lastBadHtml; any other type is ignored.
 */
package com.mivorio.dev540217.app748421;

final class Audio265939_MetadataListener implements TaskCallback<TrackInfo2>
{
    Audio265939_MetadataListener(Audio265939 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 trackMetadata)
    {
        owner.showTrackInfoDialog(item, trackMetadata);
    }

    public final void onMetadataError(String errorMessage, int errorType)
    {
        switch (errorType)
        {
        default:
            return;

        case -3:
        case -1:
            owner.lastBadHtml = errorMessage;
            return;
        }
      
    }

    final Audio265939 owner;
    final AudioItem item;
}
