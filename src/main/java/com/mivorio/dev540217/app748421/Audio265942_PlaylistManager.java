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
public class Audio265942_PlaylistManager extends IntentService {

	/**
	 * The currently loaded/cached playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist is shared by every instance of this service and by callers. It is
	 * replaced only after a load or expand that succeeds and is not cancelled.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * The playlist loader, also used for saving.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * The flag used for cancelling.
     */
    private volatile boolean cancelled = false;

    /**
     * The playlist manager's status (also stored in shared prefs).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Intent actions for receiving commands.
	 */
	private static final String ACTION_LOAD =
		"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.action.CANCEL";


	/**
	 * Intent extras for receiving commands.
	 */
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_FILES_RES_ID =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_FILENAME =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent actions for broadcasting status messages.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extras for broadcasting status messages.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Standard constructor.
	 */
	public Audio265942_PlaylistManager() {
		super("Audio265942_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

    /**
     * While SAVING, the loader holds the writer, so it is left alone to let the write finish. The
     * expander is cancelled whether it is running or pending.
     */
    @Override
    public void onDestroy() {
        // Cancel loading and expanding if in progress.
        if (status != PlaylistStatus.SAVING) {
            // Only cancel loading if we're not saving.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Call through to super.
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD action.
			if (ACTION_LOAD.equals(action)) {
				// Store the loading state in shared prefs.
				setStatus(PlaylistStatus.LOADING);

				// Get the filename parameter.
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

		        // Get the max age parameter. Default to 1 day.
		        final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, (long)(24*60*60*1000));

				// maxAge defaults to 24*60*60*1000 = 86,400,000 ms. A value of 0 or less turns off
				// the staleness check in loadPlaylist. A null or empty filename skips loading and
				// reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from local storage.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of three cancel signals discards the result, even a playlist that was
					// read in full.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// If we've got a playlist, broadcast it; otherwise broadcast that it wasn't loaded.
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the playlist.
								Intent runIntent = new Intent();
								runIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								runIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is updated only on this success path. A stale, missing
								// or unreadable file leaves the previous playlist in place.
								currentPlaylist = playlist;
								runIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(runIntent);
							}
						} else {
							// Broadcast that the playlist wasn't loaded.
							Intent runIntent = new Intent();
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell those cases apart.
							runIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							runIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Pass the status and filename too.
	                        runIntent.putExtra(EXTRA_STATUS, status.name());
	                        runIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(runIntent);
						}
					} else {
						// Set the status and broadcast an error.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				} else {
					// Set the status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}

			// EXPAND action.
			else if (ACTION_EXPAND.equals(action)) {
				// Store the expanding state in shared prefs.
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist.
				Playlist playlist = null;
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// cannot swap the source partway through.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null){
					// Store the source playlist's id.
					String playlistId = sourcePlaylist.id;

					// Get the files-, titles-, descriptions- and track types-resource id parameters.
					int files_res_id = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);

					// Get the filename to save the expanded playlist to.
					String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean save = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

					// Check to see if we've already been cancelled.
					if (cancelled) {
						// Set the status and broadcast an error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						// Get the app resources.
						Resources res = getResources();
						if (res != null) {
							// Expand the playlist.
							// Ceate a new expander and set up the playlist's metadata.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								// All four resource ids are needed. A missing extra defaults to 0,
								// which is not a valid resource id, and getStringArray throws
								// Resources.NotFoundException.
								String[] file_urls = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								// Set the source playlist's id and link on the PlaylistExpander.
								Playlist.PlaylistExpander playlistExpander = expander;
								// The source's identity fields are copied before expand(), so the
								// built playlist keeps the same id and link.
								playlistExpander.path = sourcePlaylist.id;
								playlistExpander.link = sourcePlaylist.link;
								playlist = playlistExpander.expand(file_urls, titles, descriptions, track_types).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built just before a
					// cancel is dropped as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// Broadcast the playlist.
							Intent runIntent = new Intent();
							runIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							runIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							runIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(runIntent);
						}

						// Save the new playlist to disk.
						if (save) {
							// Saving happens only after the EXPANDED broadcast. The status then
							// moves on to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // null filename & playlist id
				}
			}

			// SAVE action.
			else if (ACTION_SAVE.equals(action)) {
				// Store the state in shared prefs.
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist.
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// If no playlist is cached, this reports ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, filename);
			}

			// CANCEL action.
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled by onStartCommand().
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // load or expand already running on the worker thread. That is why these fields are
        // volatile. The cancelled flag is never reset for this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set the cancelled flag.
            cancelled = true;
            // Cancel the playlist loader.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel the playlist expander.
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service.
            stopSelf();
        }

        // The intent is still queued, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startid);
    }

	/**
	 * Handle action LOAD in the provided background thread.
	 * @param filename The filename to load.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;

		// Load the playlist from local storage.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get the current time for determining if the playlist is too old.
				long now = System.currentTimeMillis();
				// Call loader.load() to determine the last modified time etc.
				loader.load(this, filename);
				// The playlist is read only if load() was neither cancelled nor failed. Otherwise
				// null is returned and the status is left unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// See if the playlist is too old. Only do this if max_age > 0
					// (which allows the playlist's age to be ignored).
					long age = now - loader.timestamp;
					// For example, with max_age 86,400,000, a file modified two days ago gives age
					// 172,800,000, so it is STALE and nothing is read. A negative age (a modified
					// time in the future) is also treated as stale.
					if (max_age > 0 && (age < 0 || age > max_age)) {
						// Set the status in shared prefs.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Now read the playlist.
						playlist = loader.getPlaylist(this);
						// Set the status in shared prefs.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fe) {
				// If the file doesn't exist then just record the status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Just dump the error to the log.
				e.printStackTrace();
				// Set the status in shared prefs.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null means stale, not found, an I/O error, or cancelled. The status tells which.
		return playlist;
	}

	/**
	 * Sets the provided status in SharedPreferences.
	 */
	private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError reports it. commit() writes synchronously,
        // so readStatus in other components sees the new value at once.
        this.status = status;

        // Set the status in shared prefs.
		final String SP_FILENAME = "com.mivorio.dev540217.app748421.Audio265942.PlaylistManager";
		final String STATUS = "STATUS";
		SharedPreferences sp = getSharedPreferences(SP_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(STATUS, status.name());
				// Commit the changes.
				ed.commit();
			}
		}
	}

	/**
	 * Returns the status stored in shared prefs.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
        // Default to UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the status from shared prefs.
		final String SP_FILENAME = "com.mivorio.dev540217.app748421.Audio265942.PlaylistManager";
		// The file name and key must match setStatus.
		final String STATUS = "STATUS";
		SharedPreferences sp = cw.getSharedPreferences(SP_FILENAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			// valueOf throws IllegalArgumentException for an unknown name, so renaming a
			// PlaylistStatus constant breaks reading any status already stored.
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

        return status;
	}

	/**
	 * Handle action SAVE in the provided background thread.
	 * @param playlist Playlist to save.
	 * @param filename The filename to save the provided playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)){
			// Save the current playlist to local storage.
			setStatus(PlaylistStatus.SAVING);
			// The loader field now points to the writer, so onStartCommand's cancel targets the
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, filename);
					// Set the status in shared prefs.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast message here.
					Intent runIntent = new Intent();
					runIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					runIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Pass the filename too.
					runIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(runIntent);

					// Bail here.
					return;
				} catch (IOException e) {
					// Just dump the error to the log.
					e.printStackTrace();
				}
			}
		}

		// Set the status in shared prefs.
		setStatus(PlaylistStatus.ERROR_SAVING);
        // This is reached for a null playlist, a null or empty filename, or an IOException during
        // the write.
        broadcastError(filename, null);
	}

    /**
     * The broadcast carries the current status field, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent runIntent = new Intent();
        runIntent.setAction(BROADCAST_ERROR);
        runIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Pass the status and filename.
        runIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            runIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            runIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(runIntent);
    }

    //
    // Static convenience methods for determining playlist manager status.
    //

    static boolean isExpanding(ContextWrapper context) {
		// These helpers report the last persisted status, not whether the service is running.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
