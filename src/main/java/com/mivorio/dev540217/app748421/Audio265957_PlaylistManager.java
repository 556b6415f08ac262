/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. Status lives in a volatile field and is also written
 * to private SharedPreferences, so the static helpers can read the last status from any
 * ContextWrapper without a service instance. The static currentPlaylist is shared state: LOAD and
 * EXPAND replace it, SAVE and EXPAND read it. CANCEL is acted on in onStartCommand on the main
 * thread, setting stopRequested and cancelling the loader or expander, and the worker thread
 * checks these once its current step returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio265957_PlaylistManager extends IntentService
{
    // Constants
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.action.EXPAND";
    /**
     * Intent extra keys for requests and broadcasts; the resource-id extras name string arrays
     * read during EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the status
     * name under EXTRA_PLAYLIST_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Preferences file and key under which setStatus persists the status name and getStatus reads
     * it back.
     */
    public static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.mivorio.dev540217.app748421.Audio265957.PlaylistManager";
    public static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in an int before the cast.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = (long)(1000 * 60 * 60 * 24);

    // Current playlist
    private static Playlist currentPlaylist = null;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current handler
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Loader and expander are kept in fields, not locals, so onStartCommand and onDestroy on the
     * main thread can cancel work the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    // Set to true if a quit is requested
    private volatile boolean stopRequested = false;

    public Audio265957_PlaylistManager()
    {
        // The name given to super names the worker thread.
        super("Audio265957_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Load the playlist and return it
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // The field is replaced on each load, so a later cancel reaches the current loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Time is taken before loading, so age is measured from when the request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // On a cancelled or failed load no status is set here, so it stays LOADING and
                // playlist stays null.
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        // Example: timestamp 1,000 ms before now with maxAge 86,400,000 gives age
                        // 1,000, so the playlist is FRESH.
                        long age = now - loader.timestamp;

                        // A negative age means the stored timestamp is later than now, which is
                        // treated as stale as well.
                        if (maxAge > 0 && (age < 0 || age > maxAge))    // *
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null on stale, missing, failed, cancelled or errored loads; the caller tells these apart
        // by the status field.
        return playlist;
    }

    // * If maxAge <= 0, then the playlist will always load, regardless of age

    // SAVE:
    //
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to the error
        // path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // This loader wraps the playlist to be written; onDestroy leaves it running because
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // Returning here keeps the error status and broadcast below from following a
                    // successful save.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached for invalid arguments or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf needs the stored string to be a
     * constant name, which setStatus writes with name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_PLAYLIST_MANAGER_STATUS))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so the persisted status is visible to getStatus once this
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the status field at call time, so callers set the status before calling; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they reflect the service's last recorded state
     * rather than live thread activity.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not cancelled, so a write in progress is left to finish; the
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            // Stop the loader if running
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop the expander if running
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Called on the worker thread, one queued intent at a time.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; a value of 0 or less turns the
                // age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancel signal wins over the load result and is reported as
                    // CANCELLED_LOADING.
                    if (stopRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before broadcasting so receivers calling
                            // getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // The attached status says why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the shared currentPlaylist; a null playlist or missing filename ends as
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND takes the current playlist's id, title and metadata plus four
                // string-array resources and builds an expanded playlist from them.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    // The id is captured first so every error broadcast in this branch can name
                    // the playlist.
                    String id = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so callers pass all
                    // four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save-after-expanding is read only when the filename is not empty.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // stopRequested is checked once, before expanding starts; a cancel arriving
                    // later is seen through the expander instead.
                    if (stopRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Get the playlist items and expand them

                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null)
                            {
                                // The four arrays go to expand together as parallel lists.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playlist metadata is copied onto the expander so the built
                                // playlist keeps it.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                                           .build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result and is reported as
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // so receivers see it.
                            Audio265957_PlaylistManager.currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }

                        if (saveAfterExpanding)
                        {
                            // savePlaylist then moves the status from EXPANDED to SAVING and sends
                            // its own SAVED or error broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, id);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for every start, before the intent is queued, so a cancel takes
        // effect while the worker thread is busy.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Read by the worker thread in the LOAD and EXPAND branches.
                stopRequested = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf ends the service, which leads to onDestroy cancelling any loader or
                // expander still running.
                stopSelf();
            }
        }

        // super queues every intent, CANCEL included, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
