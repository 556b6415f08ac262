package com.mivorio.dev540217.app748421;

    /**
     * Listener for a MetadataTask. Received track info is passed to showTrackInfo().
     */
    final class TrackMetadataListener implements TaskCallback<TrackInfo2> {

        final Audio265967 owner;
        final AudioItem item;

        TrackMetadataListener(Audio265967 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTaskComplete(TrackInfo2 trackInfo2) {
            // Forwards the track info together with the item the task was started for.
            owner.showTrackInfo(item, trackInfo2);
        }

        public final void onResult(String results, int statusCode) {
            // Only codes -3 and -1 keep the results, stored as lastFailedHtml. All other codes are
            // ignored.
            switch (statusCode) {
                case -3:
                case -1:
                    // Keep the results of a failed lookup.
                    owner.lastFailedHtml = results;
                    break;
                default:
                    break;
            }
        }

    }
