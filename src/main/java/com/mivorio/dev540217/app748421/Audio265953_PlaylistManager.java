/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by intent action in onHandleIntent. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which later expand and save requests read, so a load or a
 * setCurrentPlaylist call must come first. After construction every status change goes through
 * setStatus, which also writes the status name to private SharedPreferences so the static
 * getStatus helpers can read progress without a service instance. Results go out as broadcasts. A
 * cancel intent is caught in onStartCommand, before it is queued, and marks the in-flight loader
 * or expander.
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

public class Audio265953_PlaylistManager extends IntentService {
    /**
     * Shared across requests and service instances; written through setCurrentPlaylist after a
     * successful load or expansion, or by outside callers.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last value passed to setStatus; volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader of the current load or save so a cancel from onStartCommand or onDestroy
     * can mark it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onStartCommand when a cancel intent arrives; checked by the load and expand branches
     * of onHandleIntent.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads filename through a new loader and returns its playlist only when it is no older than
     * maxAgeMillis; otherwise returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING). A maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load so the age is measured from when the request started, not from
                // when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Returns without touching status, so the caller's cancel check or its NOT_LOADED
                // broadcast (with status still LOADING) reports the outcome.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return null;
                
                // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before now,
                // diff is above the limit and the result is STALE; a timestamp in the future gives
                // a negative diff and is STALE too.
                long diff = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
                    setStatus(PlaylistStatus.STALE);
                else {
                    loadedPlaylist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Broadcast actions sent back to receivers; each broadcast also carries CATEGORY_DEFAULT.
     */
    final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys on broadcasts; FILENAME is also read from incoming request intents.
     */
    final static String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    final static String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    final static String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    final static String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.action.LOAD";
    final static String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.action.EXPAND";
    final static String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.action.SAVE";
    final static String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.action.CANCEL";
    
    /**
     * Request extras: the maximum age for LOAD, and for EXPAND the resource ids of four string
     * arrays plus a flag to save the result.
     */
    final static String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    final static String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    final static String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
    /**
     * Also names the SharedPreferences file that holds the last status under
     * LAST_PLAYLIST_STATUS_KEY.
     */
    final static String PLAYLIST_MANAGER_NAME = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager";
    final static String LAST_PLAYLIST_STATUS_KEY = "STATUS";

    public Audio265953_PlaylistManager() {
        super("Audio265953_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the persisted status so other components can follow progress; gives UNKNOWN when
     * nothing was ever stored. valueOf throws IllegalArgumentException if the stored string is not
     * a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;     
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(LAST_PLAYLIST_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(LAST_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR
     * broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                
                // Returning here skips the shared error path at the end of the method.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(LAST_PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status name, which tells receivers which step
     * failed; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Each branch first sets an
     * in-progress status so the static checks report it while work runs, then ends with a final
     * status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        String filename = null;
        if (intent != null)
            action = intent.getAction();
        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
            long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist read before the cancel
                // arrived is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers can fetch it with
                        // getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Null without a cancel: status holds STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING if the loader itself failed, and is sent so receivers can tell why.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Expansion works on the playlist kept from an earlier load; with none it fails at
            // once with ERROR_EXPANDING.
            Playlist _currentPlaylist = getCurrentPlaylist();
            if (_currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                String playlistId = null;
                boolean saveAfterExpansion = false;
                playlistId = _currentPlaylist.id;
                filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null filename also passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpansion = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, _currentPlaylist.id);
                    return;
                }
                else if (_currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title, and the
                        // metadata copied below carries description, image, author and category
                        // into the result.
                        playlistExpander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.title);
                        if (playlistExpander != null) {
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypeResId);
                            playlistExpander.description = _currentPlaylist.description;
                            playlistExpander.imageUrl = _currentPlaylist.imageUrl;
                            playlistExpander.author = _currentPlaylist.author;
                            playlistExpander.category = _currentPlaylist.category;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over any built result and is reported with the
                // old playlist id.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers and a later SAVE see it.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so receivers learn of the expansion even
                    // if this save then fails.
                    if (saveAfterExpansion)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            // Saves whatever getCurrentPlaylist holds; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        }
        else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work already running on the worker thread. The cancel intent is still passed to super and
     * queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
