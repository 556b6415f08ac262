package com.mivorio.dev540217.app748421;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The screen that owns the Audio265937_MetadataListener, _TrackInfoLoadedCallback,
 * _ShowTrackInfoRunnable and _TrackInfoErrorRunnable helpers and Audio265937_PlaylistManager. Only
 * what those helpers use is here: the track info fields and the steps around the info dialog
 * (2), which shows the fields one per line.
 */
public class Audio265937 extends Activity {
    String artworkUrl;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;

    /** The info dialog's text, built from the fields. */
    private String infoText = "";

    /** Shows a live stream's status: its title with the song playing, and the listeners. */
    static void showStreamStatus(Audio265937 owner, AudioItem item, TrackInfo2 status) {
        owner.removeDialog(3);
        clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if (status != null && status.getSongTitle().length() > 0) {
            owner.infoTitle = item.title + "\n\n" + status.getSongTitle();
        }
        owner.infoComment = (status == null || status == TrackInfo2.empty()) ? ""
                : owner.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
        owner.infoUrl = item.url;
        updateInfoText(owner);
        owner.showingTrackInfo = true;
        endLookup(owner);
        owner.showDialog(2);
    }

    /** Clears the info of an earlier track. */
    static void clearTrackInfo(Audio265937 owner) {
        owner.infoTitle = owner.infoArtist = owner.infoAlbum = owner.infoYear = owner.infoComment = owner.infoUrl = "";
        owner.showingTrackInfo = false;
    }

    /** Builds the dialog's text from the fields set. */
    static void updateInfoText(Audio265937 owner) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] { owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoComment, owner.infoUrl }) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        owner.infoText = text.toString();
    }

    /** The progress of a lookup is over. */
    static void endLookup(Audio265937 owner) {
        owner.removeDialog(3);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return (id == 2) ? new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create() : null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ((AlertDialog) dialog).setMessage(infoText);
    }
}
