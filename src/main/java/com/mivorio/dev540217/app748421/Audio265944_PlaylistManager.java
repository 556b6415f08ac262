/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Loading reads a file through a PlaylistLoader and keeps
 * the result only if it is young enough. Expanding rebuilds the current playlist from four
 * string-array resources with a PlaylistExpander and can then save it. Saving writes the current
 * playlist through a new PlaylistLoader. Each request records a PlaylistStatus in a field and in
 * private shared preferences, which the static helpers read back for other components. A cancel
 * intent is acted on at once from onStartCommand and flagged through volatile fields that the
 * worker checks.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev540217.app748421.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app748421.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265944_PlaylistManager extends IntentService {
    /**
     * Shared by every caller in the process. It is replaced only after a successful load or
     * expansion, or through setCurrentPlaylist, and it is the input of expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus. Broadcasts report its name, so it
     * must be set before any broadcast that carries EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand runs on the main thread while onHandleIntent runs
     * on the worker thread, and the worker must see a cancel.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public static final String SHARED_PREFERENCES_FILE = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager";
    public static final String SHARED_PREFERENCES_STATUS = "STATUS";

//  PlaylistManager service intent actions
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.action.CANCEL";

//  PlaylistManager service intent extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";

//  PlaylistManager service broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.ERROR";


//  Get the currently loaded playlist. The returned value may be null.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

//  Set the current playlist to be used by the app.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

//  Get the status of the PlaylistManager service, as persisted in its shared preferences.
    static PlaylistStatus getStatus(ContextWrapper user) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = user.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // setStatus stores the constant's name(), which valueOf maps back. With nothing stored,
        // UNKNOWN is returned.
        if (preferences != null && preferences.contains(SHARED_PREFERENCES_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

//  Utility function for checking if the PlaylistManager service is busy expanding (loading the full details of)
//  a playlist by reading in the corresponding files, titles, descriptions, and track types.
    static boolean isExpanding(ContextWrapper user) {
        return (getStatus(user) == PlaylistStatus.EXPANDING);
    }

//  Utility function for checking if the PlaylistManager service is busy loading or expanding a playlist.
    static boolean isLoadingOrExpanding(ContextWrapper user) {
        PlaylistStatus status = getStatus(user);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

//  Utility function for checking if the PlaylistManager service is busy saving or expanding a playlist.
    static boolean isSavingOrExpanding(ContextWrapper user) {
        PlaylistStatus status = getStatus(user);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio265944_PlaylistManager() {
        super("Audio265944_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel is handled here rather than in onHandleIntent because queued intents wait
            // behind the one in progress. The intent still goes on to super and is queued, but no
            // branch of onHandleIntent matches it.
            if (ACTION_CANCEL.equals(action)) {
//              The intent is to cancel the operation
                cancelled = true;
                // The loader state and the expander are marked as well as the flag, since the
                // worker checks all three.
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
                // Without the extra, the maximum age is one day (DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result. Even a playlist read before the cancel is
                    // dropped and not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // A null result without a cancel means loadPlaylist set STALE, NOT_FOUND
                        // or ERROR_LOADING, or left LOADING when the loader failed without
                        // throwing. That status goes out with the filename.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A null or empty filename is reported as an error without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
//              Expand the previously loaded playlist with the files, titles, descriptions and track types
//              taken from the given string array resources.
                Playlist playlist = getCurrentPlaylist();
                // Expansion works on the playlist made current by an earlier load. With none, it
                // fails at once with ERROR_EXPANDING and no playlist id.
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when absent. All four must name string-array resources
                    // for getStringArray to succeed.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is true and the filename is not empty. A
                    // null filename with the flag set still reaches savePlaylist, which then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander starts from the current playlist's id and title.
                            // build() yields a new playlist, which replaces the current one only
                            // after the checks below.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Carry the loaded playlist's source link over, so the rebuilt
                                // playlist keeps it.
                                expander.link = playlist.link;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel during expand() discards the built playlist even though building
                    // finished.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the expanded broadcast, so listeners learn of the
                        // new playlist before they get the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. A null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader running while the service is destroyed. Loads and
        // expansions that are still pending or running are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

//  Load the playlist from the specified filename. A copy older than maxAgeMillisecs milliseconds
//  is marked as stale and not read; a maxAgeMillisecs of zero or less disables the age check.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was cancelled or failed without throwing, nothing is read and the
                // status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
//                  Read & parse the playlist that was previously loaded and return it
                    final long ageMillisecs = nowMillisecs - loader.timestamp;
                    // Example with the one-day default: a timestamp 30 hours old gives 108,000,000
                    // > 86,400,000, so the status is STALE and null is returned. A timestamp in
                    // the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fe) {
                // A missing file gets its own status, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

//  Save the playlist to the specified filename and broadcast the result.
    private void savePlaylist(Playlist playlist, String filename) {
        // Every failure falls through to ERROR_SAVING and an error broadcast: a null playlist, a
        // null or empty filename, or an IOException. Only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced, so a cancel that arrives during the save marks this
            // save's loader.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedPlaylistIntent = new Intent();
                    savedPlaylistIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedPlaylistIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
               }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

//  Keep the status of the PlaylistManager service and persist it in the shared preferences.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                // commit() writes synchronously, so once this returns, getStatus in any component
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, adding the filename and playlist id only
     * when they are non-null. Callers set the status first, so the broadcast reports the failure
     * that caused it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }
}
