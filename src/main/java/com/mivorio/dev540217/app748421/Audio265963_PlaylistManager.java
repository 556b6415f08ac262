/*
 * Loads, expands and saves a playlist on the IntentService worker thread for LOAD, EXPAND and SAVE
 * actions, and reports results and failures by broadcast. Each step's status goes into a volatile
 * field and into a SharedPreferences entry, so other components can poll it through readStatus and
 * the isLoading, isSaving and isExpanding helpers. The playlist is held in a static field shared
 * through getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE act on whatever that field
 * holds, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is caught in
 * onStartCommand on the main thread, and it sets flags that the worker checks after loading or
 * expanding.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265963_PlaylistManager extends IntentService {
	
	// Class that actually loads the playlist
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by each EXPAND and read by onStartCommand and onDestroy on the main thread to cancel a
	 * running expansion; volatile because those threads differ.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// The loaded playlist
	
	private static Playlist currentPlaylist;
	// Status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by CANCEL in onStartCommand and read by the LOAD and EXPAND paths on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	public Audio265963_PlaylistManager() {
		super("Audio265963_PlaylistManager");
	}

	/**
	 * Static, so it outlives the service instance; it is null until a LOAD or EXPAND succeeds or
	 * setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Attempts to load the playlist. The result is returned as a Playlist object.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The object to be returned. Null means the playlist was not loaded
		Playlist playlist = null;
		// Create a loader
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status at LOADING;
				// onHandleIntent then decides between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
				if(loader.isCancelled() || loader.hasFailed()) {
					// the loader was cancelled or failed
				} else {
					// With the default maxAgeMillis of 86,400,000 and a timestamp 25 hours old,
					// age is 90,000,000, which exceeds the limit, so the result is STALE and null.
					// A timestamp in the future gives a negative age and is stale as well. A
					// maxAgeMillis of zero or less turns the check off.
					long age = now - loader.timestamp;
					if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// the playlist is too old
						updateStatus(PlaylistStatus.STALE);
					} else {
						// the playlist is recent enough
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException fnfe) {
				// This is caught before IOException because FileNotFoundException is a subclass of
				// it.
				updateStatus(PlaylistStatus.NOT_FOUND);				
			} catch(IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return(playlist);
	}

	/**
	 * The prefs name and key here must match updateStatus exactly. An absent key yields UNKNOWN.
	 * valueOf throws if the stored string is not a constant name, so renaming a PlaylistStatus
	 * constant breaks reading saved values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String PREFS_NAME = "com.mivorio.dev540217.app748421.Audio265963.PlaylistManager";
		final String STATUS = "STATUS";
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty target, skips straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String saveTo) {
		if(playlist != null && saveTo != null && !"".equals(saveTo)) {
			// Indicate that we started saving
			updateStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and CANCEL now see the saving loader.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				// nothing more to be done
				return;
			}
			try {
				loader.save(this, saveTo);
				// playlist is saved. Update status
				updateStatus(PlaylistStatus.SAVED);
				// Send a broadcast to notify listeners that the playlist has been saved
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", saveTo);
				sendBroadcast(intent);
				// Returning here keeps a successful save from falling through to the error path.
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveTo, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the caller's next step or
	 * broadcast.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		final String PREFS_NAME = "com.mivorio.dev540217.app748421.Audio265963.PlaylistManager";
		final String STATUS = "STATUS";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra reads the current status field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While saving, the loader is not cancelled, so a save in progress is left to finish; an
	 * expander is cancelled in any status.
	 */
	@Override
	public void onDestroy() {
		// Cancel any activity
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// The default is 24 h = 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // default is 24 hours
				if(filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loading was cancelled. Update status
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a failed or cancelled loader.
						broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				// The id is taken up front so that cancel and error broadcasts can name the
				// playlist being expanded.
				final String playlistId = playlist == null ? null : playlist.id;
				if(playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// All four string-array resource ids must be supplied; each is passed to
					// getStringArray below.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0); // 0 means an error
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0); // 0 means an error
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); // 0 means an error
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); // 0 means an error
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. With SAVE_AFTER_EXPANDING set,
					// savePlaylist then gets null and reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// A CANCEL that arrived before this intent stops the work before any expansion
					// starts.
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// Create a new expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								// The expander copies the source playlist's expandMode before
								// expanding.
								currentExpander.expandMode = playlist.expandMode;
								expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked after expand returns, so a cancel during expansion wins over
					// any result.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						// playlist is expanded. Update status
						updateStatus(PlaylistStatus.EXPANDED);
						if(expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared current playlist before
							// listeners are told.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfter) { // save the playlist
							savePlaylist(expanded, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; it stays set only if the inputs are valid.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * another intent is still being handled. The CANCEL intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev540217.app748421.Audio265963.PlaylistManager.action.CANCEL".equals(action)) {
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
		return(super.onStartCommand(intent, flags, startId));
	}
}
