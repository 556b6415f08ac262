/*
 * Runs playlist work off the main thread: it loads a playlist file, expands the loaded playlist
 * with string-array resources, and saves a playlist to a file. Each outcome is reported as a
 * broadcast. A status name is also written to SharedPreferences, where the static helpers read it
 * without needing a service instance. The playlist from a load or expand goes into the static
 * loadedPlaylist, which later expand and save requests read from. A cancel request arrives through
 * onStartCommand on the main thread and sets volatile flags and loader or expander state, which
 * the worker checks once loading or expanding returns.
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
 * As an IntentService, intents are handled one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio265932_PlaylistManager extends IntentService {
	/**
	 * Every broadcast adds CATEGORY_DEFAULT, so receivers filter on these actions with that
	 * category.
	 */
	public final static String BROADCAST_ERROR = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_LOADED = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_SAVED = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * EXTRA_FILENAME names the file in LOAD, EXPAND and SAVE requests and is echoed back in
	 * LOADED, NOT_LOADED, SAVED and error broadcasts.
	 */
	public final static String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
	// Intent actions
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.action.SAVE";
	// Intent extras
	public final static String EXTRA_MAX_AGE_MS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These resource IDs default to 0 when missing, and Resources.getStringArray throws
	 * NotFoundException for ID 0.
	 */
	public final static String EXTRA_EXPAND_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_EXPAND_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_EXPAND_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_EXPAND_SAVEFILE = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * SharedPreferences file and key that hold the status name between calls and across service
	 * instances.
	 */
	private final static String PREF_AUDIO265932_PLAYLIST_MANAGER = "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager";
	private final static String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist callers in the same process.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because the main thread writes these in onStartCommand and onDestroy while the
	 * worker thread reads them.
	 */
	private volatile boolean cancelRequested = false;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    /**
     * Returns a playlist only when the load succeeds and passes the age check. If the loader ends
     * cancelled or failed, the status stays as the caller left it (LOADING). For example, with
     * maxOldMS of 86,400,000 and a file timestamp 90,000,000 ms before ms, delta exceeds the limit
     * and the status becomes STALE.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxOldMS)
    {
        Playlist loadedPlaylist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
            	// Captured before loading, so time spent reading the file does not count toward
            	// the playlist's age.
            	long ms = System.currentTimeMillis();
	            playlistLoader.load(this, playlistFilename);
	            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
	            {
	                // Reject playlists older than maxOldMS (or with a timestamp in the future)
	                long delta = ms - playlistLoader.timestamp;
	            	if (maxOldMS > 0 && (delta < 0 || delta > maxOldMS))
	                    setStatus(PlaylistStatus.STALE);
	                else
	                {
	    	            loadedPlaylist = playlistLoader.getPlaylist(this);
	    	            setStatus(PlaylistStatus.FRESH);
	                }
	            }
	        }
	        catch (FileNotFoundException ex)
	        {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Returns UNKNOWN when the key was never written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_AUDIO265932_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_MANAGER_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end with ERROR_SAVING and
     * an error broadcast carrying saveFile, which may be null.
     */
    private void savePlaylist(Playlist playlist, String saveFile)
    {
        if (playlist != null && saveFile != null && !("".equals(saveFile)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy checks for SAVING status so it does not cancel
            // this loader mid-write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, saveFile);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, saveFile);
                this.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFile, null);
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_AUDIO265932_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Puts the current status in the broadcast, so callers set the error status first.
     */
    private void broadcastError(String saveFile, String playlistID)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (saveFile != null)
            errorIntent.putExtra(EXTRA_FILENAME, saveFile);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        this.sendBroadcast(errorIntent);
    }

    /**
     * These read the stored status rather than the field, so any context can query them without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	public Audio265932_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio265932_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Skips cancelling the loader while saving, so an in-progress save is allowed to finish
		// writing.
		if (status != PlaylistStatus.SAVING 
				&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) 
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxOldMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24L * 60L * 60L * 1000L);
				if (fileName != null && !("".equals(fileName)))
				{
					Playlist playlist = loadPlaylist(fileName, maxOldMS);
					// Cancellation is checked first, so a cancel wins even when a playlist was
					// returned.
					if (cancelRequested 
						|| (playlistLoader != null && playlistLoader.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
            			if (playlist != null)
            			{
            				Intent loadIntent = new Intent();
            				loadIntent.setAction(BROADCAST_LOADED);
						    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The static playlist is set before broadcasting, so receivers that
						    // call getLoadedPlaylist see the new one.
						    loadedPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, fileName);
                            this.sendBroadcast(loadIntent);
            			}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the
						// loader reported failure without an exception.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						this.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                Playlist expandedPlaylist = null;
                // Copied to a local, so a concurrent setLoadedPlaylist cannot swap the source
                // during expansion.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null)
                {
                    playlistID = sourcePlaylist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_EXPAND_TYPES_RES_ID, 0);
                    final String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // With no file name extra, "".equals(null) is false, so this stays true when
                    // the flag is set; savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist = !("".equals(savePlaylistFileName)) && intent.getBooleanExtra(EXTRA_EXPAND_SAVEFILE, false);
                    
                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips the expansion work.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Assigned to the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null)
                            {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] typesStr = res.getStringArray(typesResID);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = sourcePlaylist.author;
                                expander.link = sourcePlaylist.link;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, typesStr).build();
                            }
                        }
                    }
                    
                    // Checked after expand returns, so a cancel during expansion discards any
                    // result and reports CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE or EXPAND works on it.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.sendBroadcast(expandedIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist)
                            savePlaylist(expandedPlaylist, savePlaylistFileName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no loaded playlist, savePlaylist goes straight to ERROR_SAVING and
                // broadcasts an error.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing - handled by onStartCommand()
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Never reset on this instance, so every later LOAD or EXPAND handled by it
				// reports a cancellation.
				cancelRequested = true;
				if (playlistLoader != null) 
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
				// stopSelf with no start ID stops the service even with intents still queued;
				// onDestroy then cancels any loader or expander still pending or running.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including CANCEL, which arrives
		// there and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
