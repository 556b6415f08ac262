/*
 * A Runnable that shows dialog 2 using only the item's own title and description, clearing artist,
 * album, year and shoutcast. It matches the null-result path of TrackInfoDialogListener, except
 * that prepareTrackInfoDialog runs before the fields are set rather than after binding.
 */
package com.mivorio.dev540217.app748421;

final class TrackInfoFallbackTask implements Runnable {
    final AudioItem item;
    final Audio265931 owner;

    TrackInfoFallbackTask(Audio265931 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
        
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.prepareTrackInfoDialog();
        
        owner.trackInfoTitle= item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = item.description;
        
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
