/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a broadcast intent. onHandleIntent dispatches LOAD, EXPAND and SAVE.
 * CANCEL is caught earlier, in onStartCommand, so it can flag work that is already in progress. A
 * loaded or expanded playlist goes into a static field shared across the process. The current
 * stage is written to private shared preferences under STATUS, so the static helpers can query it
 * from any context. An EXPAND works on whatever playlist a prior LOAD or setCurrentPlaylist left
 * in place.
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

public class Audio265938_PlaylistManager extends IntentService {
	/**
	 * This service replaces it only after a load or expand succeeds without cancellation, so a
	 * failed request leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist; 
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	/**
	 * Reads the stored stage rather than an instance field, so callers can check progress without
	 * a handle to the running service. A missing key yields UNKNOWN, and Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getLoadStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so an expand request in
	 * progress reports true for both.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getLoadStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getLoadStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getLoadStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread. A CANCEL sets it, and the LOAD and EXPAND paths read it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last stage passed to setStatus. Broadcasts read it for their STATUS
	 * extra, and onDestroy reads it to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the task of the current request so that CANCEL and onDestroy can reach it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio265938_PlaylistManager() {
		super("Audio265938_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate(); 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
		// an earlier request is still being handled on the worker.
		if (intent != null) { 
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still handed to super below and queued, and onHandleIntent
				// ignores it when its turn comes.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId); 
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			// Note: do NOT attempt to cancel an in-progress save operation!
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		// The SAVING guard above applies only to the loader; a running or pending expander is
		// cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	} 

	/**
	 * Writes the playlist through a new loader bound to it, then stores SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. An IOException, a null playlist, or a null or empty
	 * filename instead ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing it in the loader field makes the save visible to onDestroy, which skips
			// cancelling it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) { 
				boolean saved = false;
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and the preference together. Because commit writes synchronously, the
	 * static status helpers see the new stage as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the stage set just before the call, for example ERROR_SAVING after
	 * a failed save. FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { errorIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { errorIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns the playlist only when the load completed without cancellation or failure and its
	 * timestamp is recent enough. Otherwise it returns null, storing STALE, NOT_FOUND or
	 * ERROR_LOADING for those outcomes; a cancelled or failed load leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { 
			try {
				// The time is taken before the load, so the age is measured from when the request
				// began.
				long checkTime = System.currentTimeMillis();
				loader.load(this, filename); 
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = checkTime - loader.timestamp;
					// A max age of zero or less turns the check off. A timestamp later than
					// checkTime gives a negative age and counts as too old. For example, with the
					// default of 86,400,000 ms, a playlist saved 25 hours earlier is 90,000,000 ms
					// old and becomes STALE.
					boolean tooOld = (maxAgeInMilliseconds > 0) && ((playlistAge < 0) || (playlistAge > maxAgeInMilliseconds));
					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				// Caught ahead of IOException, which it extends, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// The default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); 
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Checked after the load returns because a CANCEL can arrive from
					// onStartCommand while loadPlaylist is running. A cancel reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								playlistLoadedIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// A null result without cancellation becomes PLAYLIST_NOT_LOADED,
							// carrying the status loadPlaylist stored, such as STALE or NOT_FOUND,
							// so receivers can tell why.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared playlist, so a LOAD or setCurrentPlaylist must
				// come first. With none set, the request ends in ERROR_EXPANDING with neither a
				// filename nor an id.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					// Each extra names a string-array resource, and all four must be supplied:
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist, such as the default 0.
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra is null, which passes the empty-string test; if
					// saving was requested, savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else {
						if (basePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is seeded with the base playlist's id and title,
								// and its author and category are copied across before expanding.
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									expander.author = basePlaylist.author;
									expander.category = basePlaylist.category;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns so that a cancel arriving mid-expansion
					// overrides any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						// shouldSave is only true if "Save after expanding" was requested and the filename is not ""
						if (shouldSave) {
							// The save runs within this same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
							// queued intent starts.
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, and if there is no current playlist or no
				// filename it reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist basePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME"); 
				savePlaylist(basePlaylist, filename);
			} else if ("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			} 
		}
	}
}
