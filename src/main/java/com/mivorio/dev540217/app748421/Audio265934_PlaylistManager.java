/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records its progress with setStatus, both in a
 * field and in private shared preferences, so the static helpers such as readStatus and isLoading
 * can query it from any context. A loaded or expanded playlist goes into a static field read by
 * getCurrentPlaylist, and each outcome is announced by a broadcast carrying filename, status or
 * playlist id extras. CANCEL is acted on in onStartCommand on the main thread, where it sets a
 * flag and cancels the active loader and expander while the worker may still be busy. An expand
 * can chain into a save when the intent asks for it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio265934_PlaylistManager extends IntentService {

	/**
	 * The currently loaded/expanded/saved playlist
	 */

	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread by setStatus but read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	/**
	 * Object to load the playlist from, or save it to, a file.
	 */
	private volatile Playlist.PlaylistLoader store;

	/**
	 * Object to asynchronously expand the currently loaded playlist, if
	 * necessary.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * {@code true} if this operation has been cancelled; otherwise,
	 * {@code false}.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio265934_PlaylistManager() {
		super("Audio265934_PlaylistManager");
	}

	// *********************************************************************************************
	// Static methods
	// *********************************************************************************************

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance of the service and stays null until a load or
		// expand succeeds.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from the specified file, unless it is older than the
	 * specified maximum age.
	 */

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null for every outcome except a fresh load, and the status tells which case
		// occurred. The loader is stored in the field so onStartCommand and onDestroy can cancel
		// it mid-load.
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
			try {
				// Taken before the load so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long age = now - store.timestamp;
					// A maxAge of zero or less disables the check, and a negative age (timestamp
					// in the future) counts as stale. With a one-day maxAge and a timestamp 25
					// hours old, age is 90000000 ms, which exceeds 86400000, so the result is
					// STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, so any context sees the last
	 * status the service committed, or UNKNOWN if none was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			context.getSharedPreferences("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the playlist for every reader of getCurrentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING, with the
		// filename included in the error broadcast only when it is non-null.
		if ((playlist == null) || (filename== null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null)
				try {
					store.save(this, filename);
					// SAVED is set only after save returns without throwing.
					setStatus(PlaylistStatus.SAVED);

					// PLAYLIST_SAVED is broadcast only on this success path.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	// *********************************************************************************************
	// Internal methods
	// *********************************************************************************************

	private void setStatus(PlaylistStatus status) {
		// The field and the preferences entry are updated together. commit writes synchronously on
		// the worker thread, so a readStatus call made after this returns sees the new value.
		this.status = status;

		final SharedPreferences sharedPreferences =
			getSharedPreferences("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error has occurred.
	 *
	 * @param filename
	 *            The name of the playlist file; or {@code null}.
	 * @param playlistIdentifier
	 *            The unique identifier of the playlist; or {@code null}.
	 */
	private void broadcastError(String filename, String playlistIdentifier) {
		// Carries the current status name, so callers must call setStatus before this to report
		// the right error.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
		if (playlistIdentifier != null)
			broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
		sendBroadcast(broadcastIntent);
	}

	// *********************************************************************************************
	// Static methods
	// *********************************************************************************************

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// *********************************************************************************************
	// Service overrides
	// *********************************************************************************************

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is left alone while the status is SAVING, so a save in progress is not cut short.
	 * Only a loader or expander that is still pending or running gets cancelled.
	 */
	@Override
	public void onDestroy() {
		/**
		 * Cancel all threads that may be running.
		 */
		if ((status != PlaylistStatus.SAVING) && (store != null))
			if (store.isPending() || store.isRunning())
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one queued intent at a time, so only one load, expand or
	 * save is active at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.action.LOAD".equals(action)) {
				/**
				 * Load a playlist from a file on another thread.
				 */
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the intent gives no maximum age.
				final long maxAge =
					intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist that finished loading is still
					// discarded if a cancel arrived meanwhile.
					if (cancelled || ((store != null) && store.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
								filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status extra holds what loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING), or still LOADING if the loader reported failure without
						// throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename fails the load without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.action.EXPAND".equals(action)) {
				/**
				 * Expand the currently loaded playlist using the track
				 * resource arrays.
				 */
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared playlist, so the whole expand works on one object even
				// if the static field changes.
				final Playlist playlist = currentPlaylist;
				String identifier = null;
				if (playlist != null) {
					identifier = playlist.id;
					final int uris =
						intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles =
						intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions =
						intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int iconTypes =
						intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename, but a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save =
						!"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					Playlist expanded = null;
					// The cancel flag set by onStartCommand stops the expand before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// The four resource arrays are passed side by side to expand,
								// along with the metadata copied from the loaded playlist.
								final String[] files = resources.getStringArray(uris);
								final String[] titleArray = resources.getStringArray(titles);
								final String[] descriptionArray =
									resources.getStringArray(descriptions);
								final String[] iconTypeArray =
									resources.getStringArray(iconTypes);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expanded =
									expander.expand(files, titleArray, descriptionArray,
										iconTypeArray).build();
							}
						}
					}
					// Keeps a cancel that was already reported from being broadcast a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel has already been reported before expanding.
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, identifier);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist get the expanded version.
							setCurrentPlaylist(expanded);
							broadcastIntent
								.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs only after the expand has been broadcast, and it reports
						// its own result separately.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, identifier);
					}
				} else {
					// There is no loaded playlist to expand, so the error carries no identifier.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.action.SAVE".equals(action)) {
				/**
				 * Save the current playlist to a file.
				 */
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reads the shared playlist as it stands now,
				// which may be an expanded one.
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// expander the worker is still running. The flag stays set for the life of this instance,
		// so a LOAD handled later reports CANCELLED_LOADING and a later EXPAND reports
		// CANCELLED_EXPANDING.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, which does nothing
		// with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}	

}
