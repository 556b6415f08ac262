/*
 * Shows track info without any fetched metadata. It closes dialog 3, resets and prepares the
 * owner's track-info dialog, fills in only the item's title and description, and then opens dialog
 * 2.
 */
package com.mivorio.dev540217.app748421;

final class ShowAudioInfoRunnable implements Runnable {
	final Audio265941 owner;
	final AudioItem item;
	
	ShowAudioInfoRunnable(Audio265941 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();			
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
