/*
 * A background service that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves playlists, reporting each outcome by broadcast. LOAD, EXPAND
 * and SAVE intents run one at a time on the IntentService worker thread in onHandleIntent. CANCEL
 * is caught earlier in onStartCommand on the main thread, where it flags the shared loader and
 * expander so running work can notice. The working playlist sits in a static field that successful
 * loads and expands replace and SAVE writes out. Each stage's status is kept in a field and also
 * committed to private preferences, so other components can poll it through the static is* helpers
 * without binding.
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

public class Audio265962_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives the service between intents; getCurrentPlaylist and
     * setCurrentPlaylist share it with other code.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value setStatus persists; onDestroy reads it, and error broadcasts copy its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL in onStartCommand and never cleared, so it affects every later LOAD and
     * EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check; stale, missing,
     * unreadable, cancelled or failed loads give null, with the reason left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playList = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the time spent loading is not counted toward the age.
                long time = System.currentTimeMillis();
                loader.load(this, fileName);
                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    long ageMille = time - loader.timestamp;
                    // A maxAge of zero or less disables the check. With the default 86,400,000 ms,
                    // a timestamp 1,000 ms old gives FRESH, while a timestamp in the future gives
                    // a negative age and STALE.
                    if (maxAge <= 0L || (ageMille >= 0L && ageMille <= maxAge))
                    {
                        playList = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Kept apart from ERROR_LOADING so receivers can tell a missing file from a read
                // failure via the STATUS extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playList;
    }

    /**
     * Reads the value setStatus writes under the same preferences name, so it works from any
     * ContextWrapper. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retVal;
    }

    /**
     * Installs the playlist that a later SAVE writes or a later EXPAND uses as its base.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
                // Returning here keeps the error tail below for invalid input or an IOException.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is updated before
     * the next step of the handler runs.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("STATUS", value.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which stage failed. File name and playlist id are added
     * only when known.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);

    }


    static boolean isExpanding(ContextWrapper c)
    {
        // True only while an expand is in progress.
        boolean retVal = (readStatus(c) == PlaylistStatus.EXPANDING);
        return retVal;
    }

    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        // An EXPANDING status also counts as loading here.
        boolean retVal = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return retVal;
    }

    static boolean isSaving(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        // An EXPANDING status also counts as saving here.
        boolean retVal = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return retVal;
    }

    public Audio265962_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super("Audio265962_PlaylistManager");

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running loader is left alone while saving, so a write in progress is not cancelled. A
        // running or pending expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Each branch sets its in-progress status first, so pollers see it for the whole
            // operation.
            if ("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                // The default of 24 hours is 86,400,000 ms.
                long maxAge = intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked before the null test, because a cancelled load also returns null and
                    // must report CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Here status holds what loadPlaylist set: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader was cancelled or failed
                        // without throwing.
                        broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local, so the rest of the branch keeps one base even if
                // setCurrentPlaylist is called meanwhile.
                Playlist base = currentPlaylist;
                if (base == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
                else
                {
                    final String baseId = base.id;
                    final Resources resources;

                    // Each id names a string-array resource passed to getStringArray; all four
                    // default to 0 when absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name. A null name passes this test,
                    // but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = ((!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Captured once, so a cancel seen here is reported only once; the later chain
                    // skips it.
                    final boolean cancelledBefore = cancelled;
                    if (cancelledBefore)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    }
                    else if (base != null && (resources = getResources()) != null)
                    {
                        // A new expander for each EXPAND, carrying the base id and title; the
                        // other metadata fields are copied from the base below.
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = base.description;
                            expander.link = base.link;
                            expander.author = base.author;
                            expander.imageUrl = base.imageUrl;
                            // Expands the four parallel arrays and builds the result.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    if (cancelledBefore)
                    {
                        // The cancel was already reported above.
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        // A cancel from onStartCommand can arrive during expand, so it is checked
                        // before the result is used.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Replaced before broadcasting, like the LOAD branch, so receivers
                            // read the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (save)
                        {
                            // Saves the just-expanded playlist, moving status from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                }
            }
            else if ("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265962.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The loader state is set directly, while the expander has its own cancel
                    // method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        // CANCEL is passed on too, so it also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
