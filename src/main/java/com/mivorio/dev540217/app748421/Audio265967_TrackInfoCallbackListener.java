/*
 * Completes a track-info task by closing dialog 3, filling the owner's track info fields and
 * opening dialog 2 to show them.
 */
package com.mivorio.dev540217.app748421;

    final class Audio265967_TrackInfoCallbackListener implements TaskCallback<AudioItem> {

        final Audio265967 owner;
        final AudioItem item;

        Audio265967_TrackInfoCallbackListener(Audio265967 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTaskComplete(AudioItem trackInfo) {
            owner.removeDialog(3);
            owner.hideRefreshProgress();
            // Title and description always come from the list item; artist, album and year come
            // from the task result, or are blank when it is null.
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Called after every field is set so the adapter shows the new values before the
            // dialog opens.
            owner.updateRecyclerAdapter();
            owner.showingTrackInfo = true;
            owner.updateOptionsMenu();
            owner.showDialog(2);
        }

    }
