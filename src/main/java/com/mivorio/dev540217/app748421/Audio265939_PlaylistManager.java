/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and rejects it if it is too old. EXPAND builds a larger playlist from the current
 * one plus four string-array resources and can then save it. SAVE writes the current playlist to a
 * file. Every status change is also written to shared preferences, so the static helpers can
 * report progress from any context without a service instance. The last loaded or expanded
 * playlist sits in a static field that receivers read after the success broadcast, and CANCEL is
 * caught on the main thread in onStartCommand.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265939_PlaylistManager extends IntentService {
    
    /**
     * Preferences file used by both the service and the static status readers, so both sides
     * always read and write the same store.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app748421.Audio265939.PlaylistManager";

    private static final String STATUS_PREF = "STATUS";
    
    // Last loaded or expanded playlist, handed to callers through a static field
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status: broadcastError reads it for the STATUS extra and
     * onDestroy reads it to avoid cancelling a save; setStatus updates it together with the stored
     * copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written only by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent, which is why it is volatile.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Replaced by each load or save on the worker thread, and read from the main thread by
     * onStartCommand and onDestroy to cancel work still in progress.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio265939_PlaylistManager() {
        super("Audio265939_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only when the load finished, was not cancelled and is fresh
     * enough; otherwise returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        fileLoader = new Playlist.PlaylistLoader();
        
        if (fileLoader != null) {
            try {
                // The cutoff is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                long cutOffTimeMillis = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // On cancel or failure the status is not changed here, so it stays LOADING as set
                // by the caller.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // Cancelled or error loading. Return null;
                } else {
                    long ageMillis = cutOffTimeMillis - fileLoader.timestamp;                    
                    // With the default maxAgeMillis of 86,400,000 and a file stamped 90,000,000 ms
                    // before the cutoff, ageMillis exceeds the limit and the result is STALE. A
                    // timestamp in the future (negative age) is also stale, and maxAgeMillis of
                    // zero or less turns the check off.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }    
            } catch (FileNotFoundException e) {
                // This handler must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();   
                setStatus(PlaylistStatus.ERROR_LOADING);             
            }
        }
        
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none was stored; this
     * works from any context in the app.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String statusPref = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusPref);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;        
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an
     * error broadcast if writing fails.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistLoader(playlist);

        if (fileLoader != null) {
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The broadcast is sent only after SAVED is committed, so a receiver that checks
                // the stored status sees the finished state.
                Intent i = new Intent();
                i.setAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field first, then stores the name synchronously with commit. This way
     * the stored value is already current when the caller sends its next broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }    
    
    /**
     * The STATUS extra comes from the current status field, so every caller sets the failure
     * status before calling this. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * These three checks read only the stored status, so any context can poll progress without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }    

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so a write in progress is not cut off. A
        // pending or running load is marked cancelled by setting its state directly, and the
        // expander is cancelled through its own method.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy on
        // the worker thread with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();         

            if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                // The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one
                // day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60L * 60L * 24L));

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, because a CANCEL can arrive
                    // while the file is being read.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // The STATUS extra tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                            // reported failure without throwing.
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }                    
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the static current playlist, so a LOAD or an earlier EXPAND
                // must have set it first; otherwise the job fails with ERROR_EXPANDING and an
                // error broadcast that has no filename or id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String basePlaylistId = currentPlaylist.id;
                    // These extras must hold valid string-array resource ids, because with the
                    // default of 0 the getStringArray calls below throw
                    // Resources.NotFoundException.
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savedPlaylistId = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving. A missing filename (null) still allows
                    // saving if the boolean extra is true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savedPlaylistId) && intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation of the expander is checked before success, so a playlist
                    // produced by a cancelled expansion is neither published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static current playlist before
                            // the broadcast that carries its id.
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savedPlaylistId);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is currently in the static field. If none is set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
