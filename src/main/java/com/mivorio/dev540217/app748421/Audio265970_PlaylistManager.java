/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService and
 * reports each outcome as a broadcast whose action is ACTIVITY_MSG plus a suffix such as
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A successful
 * load or expansion replaces the static current playlist, which later expand and save requests
 * read, so those need an earlier load or a setCurrentPlaylist call. Each setStatus call writes the
 * state both to a volatile field and to shared preferences, so the static helpers can query it
 * from any ContextWrapper without a service instance. A cancel intent is acted on in
 * onStartCommand on the calling thread, flagging the loader and expander that onHandleIntent may
 * be running.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265970_PlaylistManager extends IntentService {
    // Intents
    public static final String ACTIVITY_MSG   = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.broadcast.";
    public static final String ACTION_LOAD    = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND  = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE    = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL  = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.action.CANCEL";

    // Intent attributes
    public static final String FILENAME         = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    /**
     * This and the next three extras are resource ids of string arrays that ACTION_EXPAND passes
     * to the expander; a missing extra reads as 0.
     */
    public static final String FILES_RES_ID     = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID    = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID    = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID     = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String STATUS                 = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    /**
     * A long extra; a missing value means DEFAULT_MAX_AGE_MS, and zero or a negative value accepts
     * a saved playlist of any age.
     */
    public static final String MAX_AGE_MILLISECS      = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when FILENAME is not the empty string; the save runs after the
     * PLAYLIST_EXPANDED broadcast.
     */
    public static final String SAVE_AFTER_EXPANDING   = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID            = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so it outlives a service instance, which the IntentService stops once its queue is
     * empty; replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MS = 24*60*60*1000; // a day

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL and never reset, so after a cancel every later load or expand in
     * the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio265970_PlaylistManager() {
        super("Audio265970_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone so the write can finish; otherwise a pending or
        // running load is marked cancelled, while the expander is cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because that method takes intents one at
            // a time, so a queued cancel would only be seen after the current work ended. The
            // intent is still queued by super.onStartCommand, where no branch matches it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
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
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if ( (filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,maxAgeMillisec);
                // Any of the three cancel flags wins even when a playlist was read, and that
                // playlist is discarded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist == null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTIVITY_MSG + "PLAYLIST_NOT_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(STATUS, status.name());
                    msgIntent.putExtra(FILENAME, filename);
                    sendBroadcast(msgIntent);
                } else {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTIVITY_MSG + "PLAYLIST_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    msgIntent.putExtra(FILENAME, filename);
                    sendBroadcast(msgIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist playlist = null;
                // Works on a snapshot so the id used in error broadcasts stays the same even if
                // currentPlaylist changes meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // A null filename passes this test, since "".equals(null) is false; savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = ( ! "".equals(filename) ) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    // The expander copies id, title, folder, path (the old id) and category from
                    // the old playlist before expanding the four resource arrays into a new
                    // playlist.
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,oldPlaylist.title);
                        if(expander != null) {
                            // Resources.getStringArray throws NotFoundException for an id of 0, so
                            // callers need to supply all four array ids.
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.folder = oldPlaylist.folder;
                            expander.path = oldPlaylist.id;
                            expander.category = oldPlaylist.category;
                            playlist = expander.expand(files,titles,
                                                         descriptions,trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes priority over a built playlist, so a cancel during
                // expand never replaces the current playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTIVITY_MSG + "PLAYLIST_EXPANDED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    msgIntent.putExtra(PLAYLIST_ID, playlist.id);
                    sendBroadcast(msgIntent);
                    // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
                    // each with its own broadcast.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist,filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            }
        }
    }

    /**
     * Reads the value setStatus persisted; with no stored value the result is UNKNOWN. valueOf
     * works because setStatus only ever stores enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(
                "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager",0);
        if(pref != null && pref.contains("STATUS")) {
            plStatus = PlaylistStatus.valueOf(pref.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return plStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * STATUS carries the status set just before, and FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must test for them.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTIVITY_MSG + "ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(STATUS, status.name());
        if(filename != null) {
            msgIntent.putExtra(FILENAME, filename);
        }
        if(playlistID != null) {
            msgIntent.putExtra(PLAYLIST_ID, playlistID);
        }
        sendBroadcast(msgIntent);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value before the
     * broadcast that follows each setStatus call is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = this.getSharedPreferences(
                "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager",0);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Replaces the loader field, so onDestroy sees this save's loader; the SAVING status set first
     * keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this,filename);
            setStatus(PlaylistStatus.SAVED);
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTIVITY_MSG + "PLAYLIST_SAVED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(FILENAME, filename);
            sendBroadcast(msgIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the load, so the age is measured from the moment the read began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a timestamp 3,600,000 ms before now and the default max of
                    // 86,400,000 the age fits and the playlist is FRESH; a timestamp after now
                    // gives a negative age and STALE unless the max age is non-positive.
                    long age = now - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if ((maxAgeMillisec <= 0) || ((age >= 0) && (age <= maxAgeMillisec))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
