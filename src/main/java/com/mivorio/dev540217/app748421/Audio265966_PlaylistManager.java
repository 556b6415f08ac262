/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and announces each outcome with a broadcast carrying a filename,
 * playlist ID or status name. Each stage is recorded through setStatus, both in a field and in
 * SharedPreferences, so the static readStatus and is... helpers can report progress to other
 * components without binding to the service. A successful load or expansion replaces the static
 * currentPlaylist, which EXPAND and SAVE then read, so those requests need an earlier load or a
 * call to setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the request, cancels the active loader or expander and stops the service while the worker
 * may still be busy.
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

/**
 * Loads, expands and saves playlists in the background.
 * This is an {@link IntentService}; operations are requested with action intents.
 */
public class Audio265966_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy and broadcastError; volatile so the main
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader and expander of the current operation, replaced for each load, save or expand;
     * volatile because onStartCommand and onDestroy cancel them from the main thread while the
     * worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared anywhere in this class, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; shared by every caller in the process.
     */
    private static Playlist currentPlaylist;

    public Audio265966_PlaylistManager() {
        super("Audio265966_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it is fresh; a missing, unreadable, stale, failed or
     * cancelled load returns null, and the first three of those set their own status.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from the start of the
                // load.
                long nowTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load() leaves the status unchanged and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = nowTime - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off; with the default
                    // 86400000, nowTime 100000000 and timestamp 10000000 give an age of 90000000,
                    // which exceeds the limit, so the playlist is marked STALE and not returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist is too old (or its timestamp lies in the future).
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as not found rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException  e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so other components can poll progress with any context; returns UNKNOWN until
     * setStatus has stored something, using the same preferences file and STATUS key.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Read the last stored status from SharedPreferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(
                "com.mivorio.dev540217.app748421.Audio265966.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Lets callers install a playlist for a later EXPAND or SAVE without loading one from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success posts SAVED and a PLAYLIST_SAVED broadcast and returns early; a null playlist, a
     * null or empty filename or an IOException all fall through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Can't save.
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast saved, passing filename.
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException  e) {
                    e.printStackTrace();
                }
            }
        }
        // Report error status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * and a receiver calling readStatus sees it; the field is set too because broadcastError reads
     * it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev540217.app748421.Audio265966.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status held at call time, so callers set the error state first; each of the
     * filename and ID extras is added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
        // Include filename or playlist ID as appropriate.
        if (filename != null) {
            intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the stored status rather than the field, so they work from outside the
     * service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish, while a pending or running load, and any pending or
     * running expansion, are cancelled.
     */
    @Override
    public void onDestroy() {
        // If in a state other than SAVING, cancel the load.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the intent carries no max age.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    // Can't load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Blocks this worker thread until the load ends; a CANCEL arriving meanwhile
                    // is seen afterwards through cancelRequested or the loader's state.
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Check whether cancelling was requested.
                    if (cancelRequested ||
                        (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Failed. Report status without setting the current playlist.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylistFile left: NOT_FOUND, STALE, ERROR_LOADING,
                        // or still LOADING when load() failed.
                        intent2.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    } else if (playlist != null) {
                        // Broadcast loaded, passing filename.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expanded playlist replaces the current one.
                Playlist currentPlaylist1 = currentPlaylist;
                if (currentPlaylist1 == null) {
                    // Cannot expand without a current playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion so error and cancel broadcasts name the playlist
                    // that was current when the request began.
                    String existingPlaylistId = currentPlaylist1.id;
                    // These four array resource ids default to 0, for which getStringArray throws
                    // Resources.NotFoundException, so an EXPAND intent has to supply all of them.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here; a null filename still reads
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;
                    // A CANCEL received before expansion starts ends the request here, before any
                    // expander is created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist1.id);
                        return;
                    } else if (currentPlaylist1 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist1.id,
                                    currentPlaylist1.title);
                            if (expander != null) {
                                String[] fileArray = resources.getStringArray(filesResId);
                                String[] titleArray = resources.getStringArray(titlesResId);
                                String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                // Copied so that the expanded playlist keeps the current
                                // playlist's folder and mode.
                                expander.folder = currentPlaylist1.folder;
                                expander.expandMode = currentPlaylist1.expandMode;
                                // build() produces the playlist that becomes current if the
                                // expander was not cancelled.
                                newPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // Check whether cancelling was requested.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else if (newPlaylist == null) {
                        // Report error status. Do not set current playlist.
                        // Leave current playlist as it was.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            // Broadcast expanded, passing playlist ID.
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
                            intent2.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            sendBroadcast(intent2);
                        }
                        // If flagged, save new playlist.
                        if (saveAfterExpanding) {
                            // Runs on this worker thread after EXPANDED is stored, so the status
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still handling an earlier request instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop immediately.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
