/*
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and the other info field blank.
 */
package com.mivorio.dev540217.app748421;

    final class TrackInfoFallbackRunnable implements Runnable {

        final Audio265967 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio265967 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.hideRefreshProgress();
            owner.updateOptionsMenu();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Called after the fields are filled so the adapter reflects them before dialog 2
            // opens.
            owner.updateRecyclerAdapter();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

    }
