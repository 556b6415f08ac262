/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast, with filename, playlist id and status extras. Loaded or
 * expanded playlists are kept in the static currentPlaylist, which EXPAND reads as its input and
 * SAVE writes out, so a load or a set must come before either. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll it
 * through the static status helpers. A CANCEL request is caught in onStartCommand on the main
 * thread, where it flags the instance and cancels the active loader or expander; the running
 * handler checks those flags once its work returns.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extending IntentService queues onHandleIntent calls and runs them one after another on a single
 * worker thread, while onStartCommand and onDestroy run on the main thread; the volatile fields
 * below are what those threads share.
 */
public class Audio265933_PlaylistManager extends IntentService {
    
    /**
     * Name of the private preferences file holding the last status, used by both setStatus and the
     * static getStatus, so other components can read it without a service instance.
     */
    private static final String DEFAULT_SHARED_PREFS_NAME = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager";
    
    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.action.CANCEL";

    //Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.ERROR";

    //Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Used when a LOAD intent carries no max-age extra; loadPlaylist compares it against the
     * stored timestamp.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // == 24 hours

    
    /**
     * Shared across all instances and threads: LOAD and EXPAND replace it on success, while EXPAND
     * and SAVE read it as their input, so it outlives each service run.
     */
    private static Playlist currentPlaylist = null;
    
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Mirrors the last value given to setStatus; broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and expander of the current request, written by the worker thread and read on the
     * main thread by onStartCommand and onDestroy to cancel them; storage is replaced for saving
     * as well as loading.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a CANCEL intent and never reset on this instance, so later LOAD and EXPAND requests
     * handled by the same instance report as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio265933_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio265933_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Updates the field first so broadcasts see it, then persists the name with commit, which
     * writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        
        final SharedPreferences sharedPrefs = this.getSharedPreferences(DEFAULT_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * <p>Note: This will not return an accurate status unless the current status was set after the last time this service was running,
     * for example during this application's current run.</p>
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        // Falls back to UNKNOWN when the preferences file holds no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sharedPrefs = context.getSharedPreferences(DEFAULT_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_KEY_STATUS)) {
            final String statusName = sharedPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    /**
     * Each helper reads the persisted status once; EXPANDING counts for both the loading and the
     * saving checks.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding (ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, but a pending or running load is marked cancelled
        // so the worker's checks in onHandleIntent report it as cancelled.
        if (status != PlaylistStatus.SAVING
                && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An active expansion is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * <em>Note: This will be run on a background thread.</em>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks, so callers polling isLoadingOrExpanding
                // see it for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //A max age of zero or less means that data of any age is acceptable
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An absent or empty filename fails at once with ERROR_LOADING, without a load
                // attempt.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
                    // returns a playlist only when FRESH.
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    
                    //If the user wanted to cancel, do that
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    //Check if the playlist was locally stored, and if so use that
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist travels through currentPlaylist rather than the
                            // broadcast, which carries only the filename; the status stays FRESH.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                    //If not, broadcast that error
                    else {
                        // Reached for a stale, missing or unreadable file; the STATUS extra tells
                        // these apart, and holds LOADING when the loader failed without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on the playlist left by an earlier LOAD or set; without one it
                // fails with ERROR_EXPANDING and no ids.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Captured before expansion so error broadcasts name the input playlist.
                    final String playlistId = playlistToExpand.id;
                    
                    // Callers must supply all four resource ids; a missing extra reads as 0, which
                    // is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a non-empty
                    // filename; savePlaylist itself turns a null filename into ERROR_SAVING.
                    final boolean saveWhenFinished = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    //If the user wanted to cancel, do that
                    Playlist playlist = null;
                    // Sampled once so an early cancel is reported here, and the checks after
                    // expansion skip it rather than broadcast a second error.
                    final boolean cancelledAtStart = cancelled;
                    if (cancelledAtStart) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        //Expand the playlist
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand or onDestroy
                            // can cancel it mid-run; the input playlist's description, image,
                            // author and link are copied across, while the four arrays supply the
                            // tracks.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] files      = resources.getStringArray(filesResId);
                                final String[] titles     = resources.getStringArray(titlesResId);
                                final String[] descs      = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                playlist = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    
                    //If the user wanted to cancel, do that
                    if (!cancelledAtStart && expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later SAVE
                            // writes the expanded form.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenFinished) {
                            this.savePlaylist(playlist, filenameToSave);
                        }
                    } else if (!cancelledAtStart) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; with none, or without a filename,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = Audio265933_PlaylistManager.currentPlaylist;
                this.savePlaylist(playlist, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                //Handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives and before it is queued, so a cancel
        // takes effect while an earlier request is still running in onHandleIntent instead of
        // waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, after which onDestroy also cancels the
                // workers; the super call below still passes this intent to IntentService, and
                // onHandleIntent does nothing for CANCEL.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Loads through a new PlaylistLoader kept in storage so it can be cancelled, and returns the
     * playlist only when it is fresh; every other outcome returns null with the status recording
     * why, except a cancelled or failed load without an exception, which leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist playlist = null;
        
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading so a slow read does not age the data.
                final long now = System.currentTimeMillis();
                
                storage.load(this, filename);
                
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long age = now - storage.timestamp;
                    // With the default max age of 86400000 and a file stamped 3600000 ms before
                    // now, age is 3600000, so the playlist is FRESH; a stamp 90000000 ms old, or
                    // one later than now giving a negative age, yields STALE and null.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = storage.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than an error; this catch must
                // stay ahead of its parent IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Every failure (a null playlist, a null or empty filename, or an IOException) falls through
     * to ERROR_SAVING and an error broadcast; only success returns early, after the SAVED
     * broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            this.setStatus(PlaylistStatus.SAVING);
            
            // Replacing storage lets onStartCommand mark the saver cancelled, though onDestroy
            // leaves it alone while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Reads the status field, so callers set the error status first; the filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

}
