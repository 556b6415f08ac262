/*
 * Loads, expands and saves a shared Playlist on the IntentService worker thread, and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions. LOAD
 * stores its result in the static currentPlaylist, EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources and replaces it, and SAVE writes
 * currentPlaylist to a file. Every stage records its PlaylistStatus both in a volatile field and
 * in a private SharedPreferences entry, so the static getters can read it without a service
 * instance. A CANCEL request is handled on the main thread in onStartCommand, which sets a flag
 * and cancels the active loader or expander while the worker is still busy.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265943_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it. It is accessed without locking from the worker thread and from the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can reach the
	 * running loader or expander; each load and each save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public Audio265943_PlaylistManager() {
		super("Audio265943_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Like the other static queries, reads the persisted status rather than the field, so it
	 * answers even when no service is running; it returns false when nothing is stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * The stored string is written only by setStatus using name(), so valueOf maps it back to the
	 * same constant; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.mivorio.dev540217.app748421.Audio265943.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// Cancel requests are handled here at once instead of waiting in the intent queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// The flag is checked by onHandleIntent after a load and before an expansion
				// starts.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still passed to super, so it is also queued and may later reach the empty
		// CANCEL branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; a file older than this is reported as
				// STALE by loadPlaylist.
				long maxAgeMillis = intent
						.getLongExtra(
								"com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist playlist = null;
				// A null or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals overrides the load result, even when a
					// playlist was actually loaded.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent
										.setAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast is sent, so
								// receivers can fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;
								playlistLoadedIntent
										.putExtra(
												"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader reported failure; the status name in the extra
							// lets receivers tell these apart.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent
									.setAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent
									.putExtra(
											"com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS",
											status.name());
							playlistNotLoadedIntent
									.putExtra(
											"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on whatever playlist is current at this moment; when there is
				// none, the outer else reports ERROR_EXPANDING with neither a filename nor an id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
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
					String filename = intent
							.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
					Boolean saveAfterExpanding = false;
					// A null filename passes this test, so a save can still be requested;
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// A cancel that arrived while earlier intents were being handled is reported
					// here, and no expansion happens.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null,
								playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources appResources = getResources();
						if (appResources != null) {
							// Assigned to the field before expand runs, so a CANCEL on the main
							// thread can call cancel on it partway through.
							playlistExpander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = appResources
										.getStringArray(filesResId);
								String[] titles = appResources
										.getStringArray(titlesResId);
								String[] descriptions = appResources
										.getStringArray(descriptionsResId);
								String[] audioTypes = appResources
										.getStringArray(trackTypesResId);
								// The metadata of the playlist being replaced is carried over to
								// the expanded one.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								playlist = expander
										.expand(files, titles, descriptions,
												audioTypes).build();
							}
						}
					}
					// Status is CANCELLED_EXPANDING only if it was set just above, so this branch
					// prevents a second error broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported before expanding.
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null,
								playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent
									.setAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent
									.putExtra(
											"com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then either SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when resources were null or expand and build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null,
								playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent
						.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is done in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finishes without being cancelled or failing and the
	 * file is within maxAgeMillis; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the measured age does not include the time
				// spent loading.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = now - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit and the result is STALE. A timestamp in the
					// future, which gives a negative age, is also STALE, and a maxAgeMillis of 0
					// or less turns the check off.
					if ((maxAgeMillis > 0)
							&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
		// broadcast.
		if ((playlistToSave == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving goes through a loader built around the playlist; it replaces the field, and
		// onDestroy leaves it running while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent
						.setAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(
						"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish when the service is destroyed, while a pending
		// or running load is cancelled; an expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null)
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The status is persisted as well as held in the field so the static queries can see it;
	 * commit writes it synchronously before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev540217.app748421.Audio265943.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", newStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * The error broadcast always carries the current status name so receivers can tell which stage
	 * failed; the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errorIntent.putExtra(
					"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
