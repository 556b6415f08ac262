package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio265946_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written by setStatus. It is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist is shared across the process and outlives any single service
	 * instance. EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by ACTION_CANCEL and never cleared. Once set, every later LOAD or EXPAND handled by
	 * this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	public Audio265946_PlaylistManager() {
		super("Audio265946_PlaylistManager");
	}

	/**
	 * Gets the in-memory currently loaded shared {@link Playlist}.
	 * 
	 * @return the currently loaded playlist, null if no playlist has been loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Callers set the status before calling this, so EXTRA_STATUS carries the reason for the
	 * error. Null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio265946_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio265946_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(Audio265946_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio265946_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Checks if the last status of the playlist manager was
	 * {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @return true if the last status of the playlist manager was expanding,
	 *         otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the last status of the playlist manager was
	 * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @return true if the last status of the playlist manager was loading or
	 *         expanding, otherwise false
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the last status of the playlist manager was
	 * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @return true if the last status of the playlist manager was saving or
	 *         expanding, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null unless the file loads and is fresh. If the loader is cancelled or fails without
	 * an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expiry) {
		Playlist result = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						// The file has been loaded but might be stale

						// A negative age counts as stale
						long timeSince = now - playlistStore.timestamp;
						// With expiry <= 0 the file never counts as stale. With the default expiry
						// of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE. A timestamp
						// in the future (negative age) is also STALE.
						if (expiry <= 0 || (timeSince >= 0 && timeSince <= expiry)) {
							result = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// No saved playlist file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// Stored names must match a PlaylistStatus constant. valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the in-memory currently loaded shared {@link Playlist}.
	 * 
	 * @param value
	 *            the {@link Playlist} to set
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before writing so that onDestroy leaves the store running until the
			// file is written.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify the app that the playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio265946_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio265946_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save in shared preferences so other classes can know the current status
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so getStatus called right afterwards, from anywhere
				// in the app, sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel it
		// don't cancel save status
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. Cancelling here
			// takes effect at once instead of waiting behind queued work.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio265946_PlaylistManager.EXTRA_FILENAME);
				// The default maximum age is 1440 * 60 * 1000 = 86,400,000 ms, which is 24 hours.
				final long expiry = intent.getLongExtra(Audio265946_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1440 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					Playlist filePlaylist = loadPlaylist(filename, expiry);

					// check if the service has been cancelled while loading
					if (cancelled || playlistStore != null && playlistStore.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (filePlaylist != null) {
						if (filePlaylist != null) {
							// Notify the app that a playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio265946_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set in memory
							setCurrentPlaylist(filePlaylist);

							// Only the filename is sent
							broadcastIntent.putExtra(Audio265946_PlaylistManager.EXTRA_FILENAME, filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						// Tell the app that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio265946_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
						// loader failed or was cancelled without an exception.
						broadcastIntent.putExtra(Audio265946_PlaylistManager.EXTRA_STATUS, status.name());

						broadcastIntent.putExtra(Audio265946_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// fetch the in memory cached object
				playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					// The id is captured before expansion so that error broadcasts name the input
					// playlist.
					playlistId = playlist.id;

					// Fetch the resource objects
					int filesResId = intent.getIntExtra(Audio265946_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio265946_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio265946_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio265946_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					// Filename only
					String filename = intent.getStringExtra(Audio265946_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING
					// after the EXPANDED broadcast.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(Audio265946_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copy the configuration options
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// check if the service has been cancelled while expanding
					if (cancelled || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// Notify the app that a playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio265946_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set in memory
							setCurrentPlaylist(playlist);

							// Set in ID only
							broadcastIntent.putExtra(Audio265946_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcastIntent);
						}

						// Save the playlist if necessary as we have it in memory
						if (saveAfterExpanding) {
							// This runs after the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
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
				setStatus(PlaylistStatus.SAVING);

				// Fetch the parameters
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Audio265946_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private static final String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFERENCES = "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
}
