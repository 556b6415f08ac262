/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in memory and in SharedPreferences, and each
 * outcome is announced by broadcast. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read, so a load or setCurrentPlaylist must come
 * first. CANCEL is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander while queued work waits. The static status queries read the persisted value, so
 * other components can check progress without holding this service.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265951_PlaylistManager extends IntentService {
	static final String PLAYERS_PREFERENCES = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager";
	static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";

	static final String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so it outlives each service instance; replaced only by setCurrentPlaylist and the
	 * loaded and expanded broadcasts, and receivers fetch the playlist here rather than from the
	 * intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio265951_PlaylistManager() {
		super("Audio265951_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads, is not cancelled or failed, and is fresh enough; the
	 * outcome is then read from status by the caller's not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured against the request time, not the
				// end of a slow read.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or failure the status stays LOADING and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// a saved playlist older than maxAgeMillis (or dated in the future) is not used
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted name; PlaylistStatus.valueOf throws if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYERS_PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a completed save reports SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				Intent localIntent = new Intent();
				localIntent.setAction(ACTION_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(localIntent);

				// Skips the failure path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYERS_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name lets receivers tell apart causes such as CANCELLED_LOADING and
	 * ERROR_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running so a write in progress can finish; an
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of the flag, the loader or the expander being cancelled counts as a
					// cancelled load.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							// The status sent tells why: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING if the loader failed without throwing.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the base
				// mid-expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					// The four IDs must name string-array resources; 0 is not a valid resource ID,
					// so getStringArray would throw for a missing extra.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving may be requested and then end in
					// ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started ends the request here with no
					// expander created.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the base playlist's metadata so the expanded playlist
								// keeps it; expand takes the four arrays, then build makes the
								// result.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.link = basePlaylist.link;
								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand because a cancel can land while it runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// This replaces currentPlaylist with the expanded one, so a later
								// SAVE writes the expanded list.
								broadcastPlaylistExpanded(expandedPlaylist);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist so the status reads SAVING from the moment
				// the request is taken.
				updateStatus(PlaylistStatus.SAVING);
				String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if nothing was loaded the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, newFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent, which waits behind
	 * the running job; only here can CANCEL reach work in progress. The intent is still passed on
	 * and queued, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            handleActionCancel();
	            this.stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * cancelled is never reset, so in this instance every later LOAD or EXPAND is treated as
	 * cancelled; a fresh service instance starts with it false.
	 */
	private void handleActionCancel() {
	    cancelled = true;
	    if (playlistLoader != null) {
	    	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (playlistExpander != null) {
	    	playlistExpander.cancel();
	    }
	}

	/**
	 * Only the filename travels in the intent; currentPlaylist is set before sending so receivers
	 * can call getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String playlistFilename) {
		if (loadedPlaylist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(ACTION_PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = loadedPlaylist;
			localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			sendBroadcast(localIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		sendBroadcast(localIntent);
	}

	/**
	 * Sends the playlist id; the playlist itself is read through getCurrentPlaylist, which is
	 * updated first.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			sendBroadcast(localIntent);
		}
	}
}
