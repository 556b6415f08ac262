/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from the current
 * one plus four string-array resources, and SAVE writes the current playlist. The result is kept
 * in a static field, and every step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can query progress through the static helpers.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265965_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives the service instance; it holds the last playlist loaded or expanded
	 * and is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader for the current load or save; a CANCEL request and onDestroy mark it cancelled
	 * through its state field.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value setStatus last persisted; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio265965_PlaylistManager() {
		super("Audio265965_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh; otherwise it returns null and leaves the reason in the status. A maxAge of zero or
	 * less turns off the age check. With maxAge 86400000 and a timestamp 90000000 ms old, the
	 * status becomes STALE and null is returned. A timestamp in the future, giving a negative age,
	 * also counts as stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist p = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The clock is read before loading, so load time does not count toward the age.
				long currentTime = System.currentTimeMillis();
				storage.load(this, playlistFilename);
				
				// On cancel or failure no status is set here; the caller checks for cancel itself.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					if (maxAge > 0 && (currentTime - storage.timestamp > maxAge || currentTime - storage.timestamp < 0)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing storage makes a cancel that arrives during the save target this saver,
				// while onDestroy leaves it alone as long as status is SAVING.
				storage = new Playlist.PlaylistLoader(p);
				if (storage != null) {
					try {
						storage.save(this, filename);
						setStatus(PlaylistStatus.SAVED);

						Intent savedIntent = new Intent();
						savedIntent
								.setAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_SAVED");
						savedIntent
								.addCategory("android.intent.category.DEFAULT");
						savedIntent.putExtra(
								"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(savedIntent);
						// Returning here skips the shared error path below.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Takes the caller's context, so any component can read the status the service last persisted;
	 * it is UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Read back status from preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw
				.getSharedPreferences(
						"com.mivorio.dev540217.app748421.Audio265965.PlaylistManager",
						MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored text must be a constant name, since valueOf throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		// Persist status to preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app748421.Audio265965.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends ERROR with the current status name and adds the filename and playlist id only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.ERROR");
		errorIntent
				.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errorIntent.putExtra(
					"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			errorIntent
					.putExtra(
							"com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;

	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING also counts as saving.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whenever it is pending or running, even during a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService handles queued intents one at a time on a worker thread. Every handled
		// action ends in a broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the extra is absent.
				long maxAge = intent
						.getLongExtra(
								"com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is tested before the result, so a cancel wins even when a
					// playlist came back.
					if (cancelled || storage != null && storage.isCancelled()
							|| expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// Success
						if (p != null) {
							Intent savedIntent = new Intent();
							savedIntent
									.setAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_LOADED");
							savedIntent
									.addCategory("android.intent.category.DEFAULT");
							// The current playlist is replaced only on success.
							currentPlaylist = p;
							savedIntent.putExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(savedIntent);
						}
					} else {
						// A null result without a cancel: the STATUS extra carries the reason,
						// such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
						// loader failed without an exception.
						Intent savedIntent = new Intent();
						savedIntent
								.setAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						savedIntent
								.addCategory("android.intent.category.DEFAULT");
						savedIntent.putExtra(
								"com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS",
								status.name());
						savedIntent.putExtra(
								"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(savedIntent);
					}
				} else {
					// Error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// A local snapshot keeps setCurrentPlaylist calls from other threads from changing
				// the input partway through.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					String playlistIdToBroadcast = playlistToExpand.id;
					// Get resource ids of the files, titles, descriptions and
					// track types to expand
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					// Get filename to save back to if specified
					final String saveFilename = intent
							.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
					// Save playlist afterwards if the option is set and the
					// filename is not empty
					boolean saveAfterExpanding = false;
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty; savePlaylist later turns a null filename into ERROR_SAVING.
					if (!"".equals(saveFilename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false)) {
						saveAfterExpanding = true;
					}

					// Returns before any resource is read.
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// Initialise playlist and expand into it
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] filesArray = res
										.getStringArray(filesResId);
								String[] titlesArray = res
										.getStringArray(titlesResId);
								String[] descriptionsArray = res
										.getStringArray(descriptionsResId);
								String[] trackTypesArray = res
										.getStringArray(trackTypesResId);
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.description = playlistToExpand.description;
								expander.link = playlistToExpand.link;
								p = expander.expand(filesArray, titlesArray,
										descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}

					// As with LOAD, cancellation is checked before success.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToBroadcast);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent savedIntent = new Intent();
							savedIntent
									.setAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							savedIntent
									.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the current one before the broadcast
							// and before the optional save.
							currentPlaylist = p;
							savedIntent.putExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID",
									p.id);
							sendBroadcast(savedIntent);
						}
						if (saveAfterExpanding) {
							// Runs after PLAYLIST_EXPANDED is sent, so the status then moves on to
							// SAVED or ERROR_SAVING.
							savePlaylist(p, saveFilename);
						}
					} else {
						// Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdToBroadcast);
					}
				} else {
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// Saves whatever is current at this moment; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
		// expander while an earlier intent is still being handled. The cancel intent is still
		// passed to super and queued, and onHandleIntent ignores it.
		if (intent != null
				&& "com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			// Trigger cancel
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
