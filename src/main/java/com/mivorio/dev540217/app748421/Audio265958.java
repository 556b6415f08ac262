package com.mivorio.dev540217.app748421;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The screen that owns the Audio265958_* helpers and Audio265958_PlaylistManager. Only what those
 * helpers use is here: the track info fields and the steps around the info dialog (2), which
 * shows the fields one per line.
 */
public class Audio265958 extends Activity
{
    volatile String lastBadHtml;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /** The info dialog's text, built from the fields. */
    private String trackInfoText = "";

    /** Shows a live stream's status: its title with the song playing, and the listeners. */
    void handleTrackMetadata(AudioItem item, TrackInfo2 status)
    {
        removeDialog(3);
        resetTrackInfo();
        trackInfoTitle = item.title;
        if (status != null && status.getSongTitle().length() > 0)
            trackInfoTitle = item.title + "\n\n" + status.getSongTitle();
        trackInfoShoutcast = (status == null || status == TrackInfo2.empty()) ? ""
            : getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
        trackInfoDescription = item.description;
        initialiseTrackInfoBuffers();
        showingTrackInfo = true;
        hideProgress();
        showDialog(2);
    }

    /** Clears the info of an earlier track. */
    void resetTrackInfo()
    {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
        showingTrackInfo = false;
    }

    /** Builds the dialog's text from the fields set. */
    void initialiseTrackInfoBuffers()
    {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription })
        {
            if (field != null && field.length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        trackInfoText = text.toString();
    }

    /** The progress of a lookup is over. */
    void hideProgress()
    {
        removeDialog(3);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return (id == 2) ? new AlertDialog.Builder(this).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create() : null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        ((AlertDialog)dialog).setMessage(trackInfoText);
    }
}
