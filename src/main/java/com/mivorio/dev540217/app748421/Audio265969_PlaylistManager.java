/*
 * Runs playlist work on the IntentService worker thread: it loads a stored playlist file and
 * judges it fresh or stale by age, expands the current playlist from string-array resources, saves
 * it to a file, or cancels. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can poll it through the static isLoading,
 * isExpanding and isSaving helpers. Results go out as broadcasts in the default category carrying
 * the filename, playlist id or status name. The playlist itself is handed over through the static
 * currentPlaylist. Cancel requests skip the intent queue in onStartCommand and mark the active
 * loader or expander.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265969_PlaylistManager extends IntentService {

    public final static String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.action.LOAD";
    public final static String ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.action.CANCEL";
    public final static String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.action.SAVE";

    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.ERROR";

    public final static String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_PLAYLIST_AGE = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    

    private final static String SHARED_PREFS_NAME = "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager";
    private final static String SHARED_PREFS_KEY_STATUS = "STATUS";


    /**
     * The worker thread writes these, and onStartCommand or onDestroy cancel them on the main
     * thread, hence volatile; savePlaylist replaces loader with one that wraps the playlist being
     * saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A CANCEL intent sets this before any queued work runs; it is checked after loading and both
     * before and after expanding, and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the NOT_LOADED
     * broadcast report its name, and onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances in the process: it carries the result of a load or expand to later
     * EXPAND or SAVE intents and to other components.
     */
    private static Playlist currentPlaylist;




    /**
     * Reads the status that setStatus persisted, or UNKNOWN if nothing has been stored yet; a
     * stored string that is not an enum constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS))
            s = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return s;
    }


    /**
     * EXPANDING counts as loading here, and isSaving counts it as well, so an expand answers true
     * to both checks.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio265969_PlaylistManager() {
        super(Audio265969_PlaylistManager.class.getSimpleName());
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * While the status is SAVING, a pending or running loader is left alone so the save in
     * savePlaylist is not marked cancelled; a pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks so that pollers see the work in progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
            	    playlist = loadPlaylist(filename, maxAge);
            	    // A cancel can arrive through onStartCommand at any point during the load, so
            	    // the outcome is judged only afterwards; a cancelled load is reported as an
            	    // error even if a playlist came back.
            	    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
            	    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so that a receiver
                            // calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
            	        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadPlaylist left the reason here, for example STALE for an old file or
                        // NOT_FOUND when the file is missing, so receivers can tell why nothing
                        // was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist src = getCurrentPlaylist();
                String playlistId = null;
                // Expansion works on the playlist that an earlier load or expand published; with
                // none, it fails at once with no filename or id in the broadcast.
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
            		playlist = null;

        		    playlistId = src.id;
               	    // Each extra names a string-array resource, and the four arrays go to the
               	    // expander together.
               	    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               	    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               	    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               	    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
               	    // Saving needs the flag set and a filename other than the empty string; a
               	    // missing filename passes this test, and savePlaylist then reports
               	    // ERROR_SAVING.
               	    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
            	    } else if (src != null) {
       	    		    final Resources res = getResources();
      	    	        if (res != null) {
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander != null) {
                                final String[] pathnames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descResId);
                                final String[] tracktypes = res.getStringArray(tracktypesResId);
                                // Metadata that the expander's constructor does not take is copied
                                // across so the expanded playlist keeps it.
                                expander.description = src.description;
                                expander.author = src.author;
                                expander.imageUrl = src.imageUrl;
                                playlist = expander.expand(pathnames, titles, descs, tracktypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again because the expand can be cancelled while it
                    // runs; the status test avoids a second error broadcast when the early check
                    // already reported CANCELLED_EXPANDING.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion before the status moves to SAVING and SAVED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently published; a null playlist or filename ends
                // as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
    	}
    }


    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which takes queued
     * intents one at a time on the worker thread, so a cancel reaches the running work instead of
     * waiting behind it. Every intent, cancel included, is then passed to the superclass, which
     * queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy; the CANCEL
            // intent still reaches onHandleIntent afterwards only if it is processed, and there it
            // does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns the playlist only when the stored file loads, is neither cancelled nor failed, and
     * is fresh; otherwise it returns null with the reason left in status. Age is measured from the
     * time read just before loading: with maxAge 86400000 and a file stamped 3600000 ms earlier,
     * age is 3600000, within range, so the result is FRESH; a file stamped two days earlier is
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        long ts;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                ts = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a non-positive maximum age means the stored playlist never goes stale
                    long age = ts - loader.timestamp;
                    // This reads as maxAge <= 0, or age within 0..maxAge; a timestamp later than
                    // ts gives a negative age and so STALE, unless maxAge is non-positive.
                    if ((maxAge <= 0) || (age >= 0) && (age <= maxAge)) {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }


    /**
     * The arguments are checked before the loader field is touched, so an invalid request leaves
     * the current loader in place; on success the SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader becomes the field, so onStartCommand and onDestroy act on it
            // during the save.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Writes the field and persists the name with a synchronous commit, so by the time any later
     * broadcast goes out, getStoredStatus in another component already returns this value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(SHARED_PREFS_KEY_STATUS, s.name());
                e.commit();
            }
        }
    }


    /**
     * Reports the current status field, so callers set the error status first; the filename and id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

}
