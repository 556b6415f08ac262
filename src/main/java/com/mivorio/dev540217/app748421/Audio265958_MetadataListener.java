/*
 * Passes completed track metadata for one AudioItem to the owner, and on error reasons -1 or -3
 * keeps the raw text in the owner's lastBadHtml.
 */
package com.mivorio.dev540217.app748421;

final class Audio265958_MetadataListener implements TaskCallback<TrackInfo2>
{
    final Audio265958 owner;
    final AudioItem item;

    Audio265958_MetadataListener(Audio265958 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(TrackInfo2 meta)
    {
        owner.handleTrackMetadata(item, meta);
    }

    public final void onError(String raw, int reason)
    {
        switch (reason)
        {
            // Any other reason code is ignored.
            case -1:
            case -3:
                owner.lastBadHtml = raw;
                break;
        }
    }
}
