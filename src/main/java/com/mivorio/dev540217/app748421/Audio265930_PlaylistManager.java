/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist to a file, handling one intent at a time on its
 * worker thread. A successful load or expand is stored in a static field, so a later EXPAND or
 * SAVE intent works on whatever an earlier LOAD or EXPAND left there. Each step writes its
 * PlaylistStatus to a volatile field and to SharedPreferences under STATUS, and the static query
 * helpers read that stored value back from other components. Outcomes are announced as broadcasts
 * carrying FILENAME, PLAYLIST_ID or STATUS extras. A CANCEL intent is seen in onStartCommand on
 * the main thread, before the superclass queues it, so it can reach work that is already running.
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

public class Audio265930_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with the static accessors and outlives a service instance for as
	 * long as the process lives. It is written only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These three fields are volatile because the worker thread writes them, while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once CANCEL sets this, it stays true for the rest of this service instance, so later LOAD
	 * and EXPAND intents handled by it also report cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast read
	 * this field for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio265930_PlaylistManager() {
        super("Audio265930_PlaylistManager");
        
    }

    /**
     * Null until a load or expand succeeds in this process.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    
	/**
	 * Returns null when the file is stale, missing, unreadable, or when load leaves the loader
	 * cancelled or failed. In that last case the status stays at whatever the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long preLoadTime = System.currentTimeMillis();
				
				loader.load(this,fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
										
					// Worked example: preLoadTime 100000 and a timestamp of 40000 give an age of
					// 60000 ms.
					long fileAge = preLoadTime - loader.timestamp;
					
					// A maxAgeMillis of zero or less turns the staleness check off. A negative
					// age, meaning a timestamp in the future, also counts as stale. With the
					// default of 86400000, an age of 90000000 is stale.
					if (maxAgeMillis >  0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						//file is stale
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				}
			} 
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}


	
	/**
	 * Reads the value that setStatus persists and returns UNKNOWN when nothing has been stored
	 * yet. valueOf throws if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager", Context.MODE_PRIVATE);
		
		String statusName;
		if (sp != null && sp.contains("STATUS")) {
			statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * A null playlist or a null or empty name reports ERROR_SAVING and leaves the loader field
	 * alone. Otherwise the loader field is replaced by one that wraps the playlist, so CANCEL and
	 * onDestroy act on this save.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
		}
		
		if (loader != null) {
			try {
				loader.save(this, fileName);
				// SAVED is stored before the broadcast, so a receiver that checks the status sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 			
				broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName);

				sendBroadcast(broadcastIntent);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		} 
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor sedit = sp.edit();
			
			if (sedit != null) {
				sedit.putString("STATUS", status.name());
				sedit.commit();
			}
			
		}
	};
	
	
	/**
	 * The STATUS extra comes from the status field, so callers set the error status first. A
	 * FILENAME or PLAYLIST_ID extra is added only when it is non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These static checks read the preferences rather than the field, so any component with a
	 * context can call them. They see the last value written, even one written by an earlier
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return isSavingOrExpanding;
	}
	@Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
  
 		//don't cancel a loader that is saving
 		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
 			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
 		}
 		
       	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}	
    	
    	super.onDestroy();
 
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, so LOAD, EXPAND and SAVE intents never overlap each
		// other.
		if (intent != null) {
		    final String action = intent.getAction();
		    
		    if ("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.action.LOAD".equals(action)) {
		    	// LOADING is stored before the file name is validated.
		    	setStatus(PlaylistStatus.LOADING);
		    	final String fileName = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
		        // The default maximum age is 86400000 ms, which is 24 hours.
		        final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		        
		        if (fileName != null && !"".equals(fileName)) {
		        	Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
		        	// A cancellation from any source wins over the load result, including an
		        	// expander cancelled by an earlier EXPAND.
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(fileName, null);
		        	} else {
			        	// The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND,
			        	// ERROR_LOADING, or LOADING if the loader failed without parsing.
			        	if (playlist == null) {
			        		Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 			
			        		broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name()); 
			        		broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName); 
			        		
			        		sendBroadcast(broadcastIntent);
			        	
			        	} else {
			        		if (playlist != null) {
				        		Intent broadcastIntent = new Intent();
				        		broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 

				        		// The playlist is stored before broadcasting, so receivers that
				        		// call getCurrentPlaylist find it.
				        		Audio265930_PlaylistManager.setCurrentPlaylist(playlist);
				        		
				        		broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName); 
				        		
				        		sendBroadcast(broadcastIntent);
			        		}
			        	}
			        }
		        } else {//no or empty file name
		        	// Covers both a missing file name and an empty one.
		        	setStatus(PlaylistStatus.ERROR_LOADING); 
		        	broadcastError(fileName, null);               

		        }
		    } else if("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.action.EXPAND".equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	Playlist pl = Audio265930_PlaylistManager.getCurrentPlaylist();
		    	String playlistId = null;
		    	Playlist expandedPl = null;
		    	
		    	// Without a current playlist, nothing can be expanded; the error broadcast carries
		    	// no id.
		    	if (pl == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
		    	} else {
		    		playlistId = pl.id;
		    		// Each id names a string-array resource that is read after the cancellation
		    		// check.
		    		int filesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		String fileName = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
		    		// Example: with a null file name, "".equals(null) is false, so the flag
		    		// decides; savePlaylist then rejects the null name with ERROR_SAVING.
		    		boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		
		    		if (cancelled) {//check for cancellation before we get too deep into expanding the playlist
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, pl.id);
		        		return;
		        		
		    		} else {
			    		if (pl != null) {
				    		Resources resources = this.getResources();
				    		if (resources != null) {
				    			expander = new Playlist.PlaylistExpander(pl.id, pl.title);
				    			if (expander != null) {
				    				String[] items = resources.getStringArray(filesResId);
				    				String[] titles = resources.getStringArray(titlesResId);
				    				String[] descriptions = resources.getStringArray(descriptionsResId);
				    				String[] trackTypes = resources.getStringArray(trackTypesResId);
				 	
				    				// The folder is copied from the source playlist before
				    				// expanding, and build() produces the new playlist.
				    				Playlist.PlaylistExpander activeExpander = expander;
				    				activeExpander.folder = pl.folder;
				    				expandedPl = activeExpander.expand(items, titles, descriptions, trackTypes).build();
				    			}
				    		}
			    		} 
		    		}
		    		
		    		// A cancelled expander overrides any result it produced.
		    		if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		    		} else {
		    			// expandedPl stays null when resources or the expander were unavailable.
		    			if (expandedPl == null) {
			        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		broadcastError(null, playlistId);
			        		
		    			} else {
		    	    		setStatus(PlaylistStatus.EXPANDED);
				    		if (expandedPl != null) {
				        		Intent broadcastIntent = new Intent();
				        		broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
				        		
				        		// Stored before broadcasting so receivers can fetch it by id.
				        		Audio265930_PlaylistManager.setCurrentPlaylist(expandedPl);
				        		
				        		broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id); 
				        		
				        		sendBroadcast(broadcastIntent);
				    		}
				    		
		    	    		// The save runs only after EXPANDED is stored and broadcast.
		    	    		// savePlaylist then moves the status on to SAVING and SAVED or
		    	    		// ERROR_SAVING.
		    	    		if (saveAfterExpanding) {
		    	    			savePlaylist(expandedPl, fileName);  
		    	    		}
			    		}
		    		}
		    	}
		    } else if("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.action.SAVE".equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);

		    	Playlist pl = Audio265930_PlaylistManager.getCurrentPlaylist();
		    	String fileName = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
		    	
		    	// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
		    	savePlaylist(pl, fileName);  		    
		    } else if("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.action.CANCEL".equals(action)) {
		    	//nothing
		    }
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
	    if (intent != null) {
		    String action = intent.getAction();
	    
		    if ("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.action.CANCEL".equals(action)) {
		    	// since we want even the loader thread to abort, we can't let this inherently thread-safe
		    	// onHandleIntent() method handle cancellation for us. We need another pathway 
		    	// to flip the "cancelled" flag.

		    	cancelled = true;
		    	
		    	// The loader and expander are reached directly from the main thread, which is why
		    	// those fields are volatile.
		    	if (loader != null) { 
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	
		    	if (expander != null) { 
		    		expander.cancel();
		    	}
		    	
		    	// stopSelf() with no start id stops the service even if other intents are still
		    	// waiting.
		    	this.stopSelf(); 
		    }
	    }
	    
	    // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
	    return super.onStartCommand(intent, flags, startId);    
	}
}
