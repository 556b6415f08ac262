/*
 * An IntentService that handles load, expand, save and cancel requests for one playlist kept in a
 * static field shared by every instance of the service. Each request records its progress as a
 * status in SharedPreferences, so the static helpers can report it even when no service is
 * running. Results go out as broadcasts carrying the filename, playlist id or status. Requests run
 * one at a time on a worker thread. Cancel requests are handled on the main thread in
 * onStartCommand and set volatile flags that the worker checks once each long step has finished.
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
 * Loads, expands and saves the playlist held in the static playlist field
 */
public class Audio265937_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives one service instance; a successful load or expand replaces
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;

	/**
	 * Holds the same value as the persisted status; broadcastError and the cancel checks in
	 * onHandleIntent read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist plst) {
		currentPlaylist = plst;
	}

	public Audio265937_PlaylistManager() {
		super("Audio265937_PlaylistManager");
	}

	/**
	 * commit() writes synchronously, so once this returns the static getters on other threads read
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status extra reports whatever status was set just before the call, so each caller sets
	 * the status first.
	 */
	private void broadcastError(String filename, String listId) {
		Intent backIntent = new Intent();
		backIntent.setAction("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.broadcast.ERROR");
		backIntent.addCategory(Intent.CATEGORY_DEFAULT);
		backIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			backIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
		}
		if (listId != null) {
			backIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", listId);
		}
		sendBroadcast(backIntent);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A loader still pending or running is cancelled, unless a save is in progress, so tearing
    	// the service down does not interrupt writing a file.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL has to be caught here because onHandleIntent takes queued intents one by one, and
        // a CANCEL queued behind a long load would only be reached after that load ended.
        if (intent != null && "com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	// Cancel the loading/expanding
    		this.cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist plst = loadPlaylist(filename, maxAge);

			       	// Cancellation wins over the result, so a playlist that did load is discarded
			       	// as CANCELLED_LOADING.
			       	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			       		setStatus(PlaylistStatus.CANCELLED_LOADING);
			       		broadcastError(filename, null);
			       	} else if (plst != null) {
						if (plst != null) {
					        Intent backIntent = new Intent();
					        backIntent.setAction("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The shared playlist is replaced only here, and the FRESH status set
					        // by loadPlaylist is left as it is.
					        currentPlaylist = plst;
					        backIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(backIntent);
						}
			       	} else {
				        // Without cancellation a null result carries the status set by
				        // loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. If the loader failed
				        // without throwing, the status is still LOADING.
				        Intent backIntent = new Intent();
				        backIntent.setAction("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        backIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
				        backIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
				        sendBroadcast(backIntent);
			       	}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy, so a later change to the static field does not alter which
				// playlist is expanded.
				final Playlist currentPlayList = currentPlaylist;

				if (currentPlayList != null) {
					String listId = currentPlayList.id;
		        	int iconsResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int descrResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
		        	// Saving needs both the flag and a non-empty filename. A null filename passes
		        	// this test, and savePlaylist then rejects it with ERROR_SAVING.
		        	boolean save = !"".equals(filename)
		        			&& intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			    	Playlist expanded = null;
			    	// True only if a CANCEL arrived before this intent began to run.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, currentPlayList.id);
			    	} else {
	    	    		Resources res = getResources();
	    	    		if (res != null) {
	    	    			// The expander copies the id, title, author, image URL and link of the
	    	    			// current playlist. It then builds from four resource string arrays.
	    	    			expander = new Playlist.PlaylistExpander(currentPlayList.id, currentPlayList.title);
	    	    			if (expander != null) {
	    	    				String[] imgFiles = res.getStringArray(iconsResId);
	    	    				String[] titles = res.getStringArray(titlesResId);
	    	    				String[] descrs = res.getStringArray(descrResId);
	    	    				String[] tracktypes = res.getStringArray(trackTypesResId);
	    	    				expander.author = currentPlayList.author;
	    	    				expander.imageUrl = currentPlayList.imageUrl;
	    	    				expander.link = currentPlayList.link;
	    	    				expanded = expander.expand(imgFiles, titles, descrs, tracktypes).build();
	    	    			}
	    	    		}
			    	}

			    	// Stops the same cancellation from being reported twice.
			    	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
			    		// Cancellation was already reported above
			    	} else if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, listId);
			    	} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
			    		if (expanded != null) {
					        Intent backIntent = new Intent();
					        backIntent.setAction("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        backIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = expanded;
					        backIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					        sendBroadcast(backIntent);
			    		}

			    		// Save expanded playlist if desired
			    		if (save) {
			    			// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
			    			// EXPANDED status does not last when a save follows.
			    			savePlaylist(expanded, filename);
			    		}
			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, listId);
			    	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when it is FRESH; any other outcome returns null and leaves the
	 * reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist plst = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
		    	// The time is read before loading, so the age is measured from the start of the
		    	// load. For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
		    	// age > maxAge and the result is STALE.
		    	long now = System.currentTimeMillis();
				loader.load(this, filename);
	        	// A loader that failed or was cancelled without throwing leaves the status
	        	// untouched and returns null.
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		long age = now - loader.timestamp;
	        		// A timestamp in the future (age < 0) also counts as stale, and a maxAge of
	        		// zero or less turns the check off.
	        		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    				setStatus(PlaylistStatus.STALE);
	        		} else {
	        			plst = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        		}
	        	}
			} catch (FileNotFoundException e) {
    			// This catch comes before IOException because FileNotFoundException is a subclass
    			// of it.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return plst;
	}

	private void savePlaylist(Playlist plst, String filename) {
		if (plst != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        // Replacing the loader field lets onDestroy see this save loader, and the SAVING
	        // status keeps onDestroy from cancelling it.
	        loader = new Playlist.PlaylistLoader(plst);
	        if (loader != null) {
	        	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev540217.app748421.Audio265937.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saved);
					// Returning here skips the error report below, which every other path reaches:
					// a null playlist, a null or empty filename, or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
	    setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
