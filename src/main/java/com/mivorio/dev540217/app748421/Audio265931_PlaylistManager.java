/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome through a broadcast.
 * onHandleIntent dispatches on the intent action: LOAD and EXPAND replace the static
 * currentPlaylist when they succeed, and EXPAND and SAVE read it, so those two need a playlist
 * loaded or set beforehand. Every step records a PlaylistStatus in the status field and in private
 * shared preferences, where the static readStatus helpers let other components read it. A CANCEL
 * intent is handled in onStartCommand on the main thread and reaches the busy worker through the
 * volatile cancelled, loader and expander fields.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265931_PlaylistManager extends IntentService {

    /**
     * Intent actions handled by onHandleIntent; CANCEL is also checked in onStartCommand so it
     * acts at once instead of waiting behind the intent being handled.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, all sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry EXTRA_STATUS
     * so receivers can tell why the request ended.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is the file to read for LOAD and the destination for SAVE and for the
     * optional save after EXPAND, and it is echoed back in broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras must each name a string-array resource, since EXPAND passes them
     * straight to Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by the worker thread and read by the main thread in onStartCommand and onDestroy,
     * hence volatile; loader is replaced by each load and by each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so once set, every later LOAD or
     * EXPAND handled by the same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status set; setStatus mirrors it to shared preferences and broadcasts send it as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio265931_PlaylistManager() {
        super("Audio265931_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress, because savePlaylist
        // reuses the loader field for writing; a running or pending expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread when the intent arrives, so it can flag the loader and
            // expander the worker is using; the intent still goes to super, which queues it for
            // onHandleIntent, where CANCEL does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day; loadPlaylist treats zero or a negative value
                // as no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel request, a loader that reports failure, or a cancelled expander all
                    // lead to CANCELLED_LOADING and an ERROR broadcast, and these are checked
                    // before the null result.
                    if (cancelled || (loader != null && loader.hasFailed()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist == null) {
                        // Here EXTRA_STATUS gives the reason set by loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING; for example, a file two days old
                        // under the default limit arrives as STALE.
                        final Intent loadNotification = new Intent();
                        loadNotification.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        loadNotification.addCategory(Intent.CATEGORY_DEFAULT);
                        loadNotification.putExtra(EXTRA_STATUS, status.name());
                        loadNotification.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadNotification);
                    }
                    else {
                        if (loadedPlaylist != null) {
                            final Intent loadNotification = new Intent();
                            loadNotification.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            loadNotification.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist, so a failed load
                            // keeps the previous playlist.
                            currentPlaylist = loadedPlaylist;
                            loadNotification.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadNotification);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the static playlist, so a concurrent setCurrentPlaylist
                // does not change which playlist is expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // EXTRA_FILENAME here names where to save the expanded playlist, not a file to
                    // read.
                    final String newPlaylistId =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null one leaves it to the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding =
                            !"".equals(newPlaylistId) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // Checked before touching resources, so a cancel that arrived earlier skips
                    // the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the old playlist's id and title, and
                                // the old shuffle and repeat modes are copied onto it before
                                // expand and build create the new playlist from the four arrays.
                                expander = new Playlist.PlaylistExpander(
                                        oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.shuffleMode = oldPlaylist.shuffleMode;
                                    currentExpander.shuffleMode = oldPlaylist.shuffleMode;
                                    currentExpander.repeatMode = oldPlaylist.repeatMode;
                                    final Playlist oldStylePlaylist = currentExpander.
                                            expand(files, titles, descriptions, trackTypes).
                                            build();
                                    newPlaylist = oldStylePlaylist;
                                }
                            }
                        }
                    }
                    if (cancelled) {
                        // Already reported as CANCELLED_EXPANDING above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (newPlaylist == null) {
                        // Missing resources or a null build result end as ERROR_EXPANDING,
                        // reported with the old playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            final Intent expandNotification = new Intent();
                            expandNotification.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            expandNotification.
                                    addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast
                            // goes out, so a receiver calling getCurrentPlaylist sees the new one.
                            currentPlaylist = newPlaylist;
                            expandNotification.putExtra(
                                    EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(expandNotification);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers get that first
                        // and then a SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, newPlaylistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // NO-OP. Handled by onStartCommand().
                ;
            }
        }
    }

    /**
     * Creates a fresh loader, reads the file and returns the playlist only if it is fresh enough;
     * it returns null on failure, cancellation, staleness, a missing file or an I/O error, leaving
     * the reason in status except when the loader failed or was cancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file is not counted
                // in the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed() || loader.isCancelled()) {
                    return null;
                }
                final long age = now - loader.timestamp;
                // Zero or negative maxAgeMillis accepts any age; otherwise the age must lie
                // between 0 and the limit, so a timestamp later than now counts as stale. With the
                // default limit, an age of 3600000 ms gives FRESH and 90000000 ms gives STALE.
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes playlist to filename through a new loader built around it, then sets SAVED and
     * broadcasts; otherwise it falls through to ERROR_SAVING with an ERROR broadcast, and a null
     * playlist or a null or empty filename fails without writing.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the saving loader in the field lets a CANCEL reach it; onDestroy leaves it
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent notification = new Intent();
                notification.setAction(
                        BROADCAST_PLAYLIST_SAVED);
                notification.addCategory(Intent.CATEGORY_DEFAULT);
                notification.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(notification);
                // Returning here skips the shared failure path below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the status name under key STATUS, so other components can
     * read the state and it remains after the service stops.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences(
                "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value is turned back into the
     * enum with valueOf, so it must be a PlaylistStatus name as written by setStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev540217.app748421.Audio265931.PlaylistManager",
                Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS") ?
                defaultStatus :
                PlaylistStatus.valueOf(sharedPreferences.
                        getString("STATUS", PlaylistStatus.UNKNOWN.name())));
    }

    /**
     * These helpers only read the stored status, so they report the last value written, which may
     * come from a service instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio265931_PlaylistManager.readStatus(contextWrapper);
        return (status== PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio265931_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio265931_PlaylistManager.readStatus(contextWrapper);
        return (status== PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends an ERROR broadcast carrying the current status name; the filename and playlist id
     * extras are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent notification = new Intent();
        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(notification);
    }

    /**
     * Static accessors let other classes read or replace the shared playlist that EXPAND and SAVE
     * work on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
