/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with the default category. Progress is kept as a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * it through the static helpers. The resulting Playlist is published in a static field shared with
 * callers. A cancel intent is handled in onStartCommand, before it is queued, by raising a flag
 * and cancelling whichever loader or expander is active. The worker checks these flags after each
 * step, and saving reuses the loader field with a loader built from the playlist.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265928_PlaylistManager extends IntentService 
{
	private static final String PREFS_NAME  = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    
    /**
     * Shared across the process. It is set after a successful load or expand, and it is read as
     * the source for expanding and as the playlist to save.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread. playlistFile holds the loader for a load, and after
     * savePlaylist it holds the loader used for saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent sets this flag and nothing clears it, so it also affects later requests
     * that this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status and supplies the STATUS extra in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * Each helper reads the persisted status, so it works from any context, even when no instance
     * of this service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper p) {
    	PlaylistStatus status = getStatus(p);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isExpanding(ContextWrapper p) {
    	return getStatus(p) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper p) {
    	PlaylistStatus status = getStatus(p); 
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Returns UNKNOWN until a status has been stored; a stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper p) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = p.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
	    	result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));	    			
		}
		return result;
    }
   
    public Audio265928_PlaylistManager() {
        super("Audio265928_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }	

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request that is queued or already running. The cancel intent is still passed on to the
        // queue, and onHandleIntent ignores it there.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) {
            		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
        }
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A loader that is pending or running is cancelled unless a save is under way, because
    	// during a save playlistFile is the loader writing the file.
    	if (status != PlaylistStatus.SAVING
    	    && playlistFile != null 
    	    && (playlistFile.isPending() || playlistFile.isRunning())) {
   			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   		}
    	if (playlistExpander != null && 
    		(playlistExpander.isPending() || playlistExpander.isRunning())) {
   			playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// maxAge defaults to 86400000 milliseconds, one day; a value of 0 or less turns
            	// off the staleness check in loadPlaylist.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename)) {
	                final Playlist playlist = loadPlaylist(filename, maxAge);
	                // Cancellation is checked before the result, so even a playlist that did load
	                // is dropped once a cancel has arrived.
	                if (cancelled 
	                	|| (playlistFile != null && playlistFile.isCancelled()) 
	                    || (playlistExpander != null && playlistExpander.isCancelled())) {
	                    // Load was cancelled, so just send a message that load was cancelled
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else if (playlist != null) {
	                	if (playlist != null) {
		                	final Intent loadedIntent = new Intent();
		                	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	setCurrentPlaylist(playlist);
		                	loadedIntent.putExtra(EXTRA_FILENAME, filename);
		                	sendBroadcast(loadedIntent);
	                	}
	                } else {
	                	// A null result keeps the status that loadPlaylist set, such as STALE,
	                	// NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader was
	                	// cancelled or failed without throwing, and that value is sent as
	                	// EXTRA_STATUS.
	                	final Intent notLoadedIntent = new Intent();
	                	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	                	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                	sendBroadcast(notLoadedIntent);
	                }
            	} else {
            		// A null or empty filename is reported as ERROR_LOADING without creating a
            		// loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expanding uses the current Playlist
                final Playlist source = getCurrentPlaylist();
                Playlist playlist = null;
                if (source != null) {
	                final String playlistId = source.id;
	                // Each resource id defaults to 0 when absent; the four string arrays go
	                // together to the expander.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the extra to be set and a filename that is not empty. A missing
	                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
	                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
	                if (cancelled) {
	                	// If cancellation is pending, first check stop flag
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, source.id);
	                	return;
	                } else if (source != null) {
	                	final Resources res = getResources();
	                    if (res != null) {
	                    	// The expander is stored in the field before expanding, so a cancel
	                    	// arriving meanwhile reaches it through onStartCommand or onDestroy.
	                    	playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
	                        if (playlistExpander != null) {
	                        	final String[] files = res.getStringArray(filesResId);
	                        	final String[] titles = res.getStringArray(titlesResId);
	                        	final String[] descriptions = res.getStringArray(descriptionsResId);
	                        	final String[] trackTypes = res.getStringArray(trackTypesResId);
	                        	
	                        	// Metadata is copied from the source playlist, and only the track
	                        	// lists come from resources.
	                        	playlistExpander.author = source.author;
	                        	playlistExpander.imageUrl = source.imageUrl;
	                            playlistExpander.description = source.description;
	                            playlistExpander.link = source.link;
		                        playlist = playlistExpander
		                            .expand(files, titles, 
		                            		descriptions, trackTypes)
		                            .build();
	                        }
	                    }
	                }
	                // Checked before the result, so a cancelled expansion is reported as
	                // CANCELLED_EXPANDING even if build returned a playlist.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	// If a stop occured while expanding, send cancelled message
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null) {
	        	            final Intent expandedIntent = new Intent();
	        	            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	        	// The expanded playlist replaces the source before listeners are told,
	        	        	// so a receiver that calls getCurrentPlaylist gets the new one.
	        	        	setCurrentPlaylist(playlist);
	        	        	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	            sendBroadcast(expandedIntent);
                		}
	                    // The save runs after the EXPANDED broadcast and moves the status to
	                    // SAVING, then to SAVED or ERROR_SAVING.
	                    if (save) {
	                    	savePlaylist(playlist, filename);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
                } else {
                	// With no current playlist to expand, the error is reported with neither a
                	// filename nor a playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever getCurrentPlaylist holds; a null playlist or an empty filename
            	// ends in ERROR_SAVING.
            	final Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	
   		playlistFile = new Playlist.PlaylistLoader();
   		if (playlistFile != null) {
   			try {
   				// The time is taken before loading, so the time spent loading is not counted in
   				// the age.
   				final long nowMillis = System.currentTimeMillis();
   				playlistFile.load(this, filename);
   	        	// These outcomes return null without changing the status, which is still LOADING
   	        	// from onHandleIntent.
   	        	if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
   	        		// If cancelled or failed, return null
   	        	} else {
	   	        	final long age = nowMillis - playlistFile.timestamp;
	   	        	// A timestamp in the future, which gives a negative age, also counts as stale.
	   	        	// Example: now 10000, timestamp 4000 and maxAge 5000 give age 6000, so STALE.
	   	        	if (maxAge > 0 && (age < 0 || age > maxAge)) {
	   	        		// Playlist is stale, return null
	   	        		setStatus(PlaylistStatus.STALE);
	   	        	} else {
	   	        		result = playlistFile.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
	   	        	}
   	        	}
   			} catch (FileNotFoundException fnfe) {
   				// FileNotFoundException has to be caught before its superclass IOException, and
   				// doing so gives a missing file its own NOT_FOUND status.
   				setStatus(PlaylistStatus.NOT_FOUND);
   			} catch (IOException ioe) {
   				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
   			}
   		}

   		return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saveError = false;
        // A null playlist, or a null or empty filename, skips writing and goes straight to the
        // error report below.
        if (playlist != null 
        	&& filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field with one that wraps the playlist; onDestroy does not
        	// cancel it while the status is SAVING.
        	playlistFile = new Playlist.PlaylistLoader(playlist);
    		if (playlistFile != null) {
    			try {
    				playlistFile.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
                	final Intent savedIntent = new Intent();
                	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	savedIntent.putExtra(EXTRA_FILENAME, filename);
                	sendBroadcast(savedIntent);
    			} catch (IOException ioe) {
    				ioe.printStackTrace();
    				saveError = true;
    			}
    		}
        } else {
        	saveError = true;
        }
        // A rejected argument and a failed write share one error path, so either way the status is
        // ERROR_SAVING before the error broadcast reads it.
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    /**
     * The field is set first for this instance's broadcasts. commit writes the preference
     * synchronously, so getStatus callers see the new value once this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * EXTRA_STATUS carries the current status field, so callers set the status before calling. The
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }
    
}
