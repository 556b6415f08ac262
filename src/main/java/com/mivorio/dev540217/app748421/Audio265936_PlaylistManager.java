/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A LOAD reads a saved playlist through
 * Playlist.PlaylistLoader and keeps it in a static slot only if the saved copy is young enough. An
 * EXPAND builds a fuller playlist from that slot plus four string-array resources with
 * Playlist.PlaylistExpander, may save it, and replaces the slot, while a SAVE writes the slot to a
 * file. Each later status change goes through setStatus, which mirrors it into shared preferences
 * so static helpers can read it from any context. A CANCEL intent is acted on in onStartCommand,
 * ahead of the queue, by flagging and cancelling the current loader and expander.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265936_PlaylistManager extends IntentService {
    /**
     * Preference file holding the last status under the key STATUS; setStatus writes the same name
     * as a literal, so both must change together.
     */
    private static final String APP_PREFS = "com.mivorio.dev540217.app748421.Audio265936.PlaylistManager";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Milliseconds a saved playlist may age and still count as fresh; LOAD defaults it to
     * 86400000, which is 24 hours, and zero or less turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The current worker objects are kept in fields so onStartCommand and onDestroy can cancel
     * whatever the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Shared across service instances: LOAD and EXPAND fill it, EXPAND and SAVE read from it, and
     * other components read it through getLoadedPlaylist after a broadcast.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts; readStatus sees
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status;

    public Audio265936_PlaylistManager() {
        // The name labels the worker thread; UNKNOWN is set only in memory, so the preferences
        // keep whatever status an earlier instance left.
        super("Audio265936_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the saved playlist only when it loads and is fresh, otherwise null. With maxAge
     * 86400000, a copy stamped 2 hours before now has age 7200000, within range, so the result is
     * FRESH with the playlist; one stamped 25 hours ago gives STALE and null. If the loader
     * reports cancelled or failed, no status is set here and the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loadedPlaylist = null;
        this.fileStore = new Playlist.PlaylistLoader();
        if (this.fileStore != null) {
            try {
                // Taking now before the load keeps load time out of the age; a timestamp later
                // than now gives a negative age and is treated as stale.
                long now = System.currentTimeMillis();
                this.fileStore.load(this, fileName);
                if (!(this.fileStore.isCancelled() || this.fileStore.hasFailed())) {
                    long age = now - this.fileStore.timestamp;
                    // a non-positive max age means the saved copy never goes stale
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = this.fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status so callers outside the service can poll it, returning UNKNOWN
     * when nothing is stored. setStatus stores enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Nothing to save, or a null or empty name, fails before any loader is created, still with
        // an ERROR broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is kept in fileStore so onDestroy sees it, but onDestroy skips cancelling it
        // while status is SAVING.
        this.fileStore = new Playlist.PlaylistLoader(playlist);
        if (this.fileStore != null) {
            try {
                this.fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                // Returning here skips the shared error path below, which is reached only when
                // save throws.
                sendBroadcast(broadcast);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so a readStatus call that follows sees the new value; this
        // name equals APP_PREFS.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Receivers get the current status name, plus the file name or playlist id when known, to tell
     * which request failed.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both return true during EXPANDING as well, so a caller checking
     * either one waits out an expand.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels an active load when the service is destroyed, but leaves the loader alone while
        // status is SAVING so a save in progress is not cut off.
        if (!(this.status == PlaylistStatus.SAVING || this.fileStore == null || (!this.fileStore.isRunning() && !this.fileStore.isPending()))) {
            this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is running or still pending is cancelled; one that has finished is left
        // as is.
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        // Intents are handled one at a time in arrival order, so a LOAD queued after an EXPAND
        // sees the playlist that EXPAND left in the slot.
        if (intent != null) {
            String action = intent.getAction();
            int maxId;
            if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = null;
                    loadedPlaylist = loadPlaylist(fileName, intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L));
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL is discarded and the slot keeps its old value.
                    if (this.cancelled || ((this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The slot is filled before the broadcast goes out, so receivers
                            // calling getLoadedPlaylist see the new playlist.
                            setLoadedPlaylist(loadedPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached for NOT_FOUND, STALE, ERROR_LOADING, or a loader that failed
                        // without throwing, in which case the STATUS extra still reads LOADING.
                        broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty file name fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever the static slot holds, so a LOAD or an earlier EXPAND
                // must have filled it.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String id = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // maxId holds the track-types array id here. All four ids default to 0, which
                    // names no resource, so the caller must send each of them.
                    maxId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName2 = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // An empty file name turns saving off; a missing one leaves the flag as sent,
                    // and savePlaylist then fails with ERROR_SAVING.
                    if (!"".equals(fileName2)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] types = null;
                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand can cancel it part-way.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descsResId);
                                types = res.getStringArray(maxId);
                                this.expander.description = sourcePlaylist.description;
                                this.expander.category = sourcePlaylist.category;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expander outranks any result it returned, giving
                    // CANCELLED_EXPANDING instead of EXPANDED.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the slot means a later SAVE writes the expanded form.
                                setLoadedPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            // The save follows the EXPANDED broadcast, so the stored status moves
                            // on to SAVED or ERROR_SAVING after receivers are told of the expand.
                            if (save) {
                                savePlaylist(expandedPlaylist, fileName2);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the slot is empty or the
                // name is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // CANCEL reaches running work instead of waiting behind it.
        if (intent != null && "com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, which also runs the checks in onDestroy; the CANCEL
            // intent still goes to super, and onHandleIntent ignores it if it gets there.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
