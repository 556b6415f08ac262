package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to handle loading, expanding, and saving playlists, rather than
 * have everything piling into the UI Thread.
 */
public class Audio265964_PlaylistManager extends IntentService {

	/**
	 * Broadcast intent actions sent by the service.
	 */
	public class broadcast {
		public static final String ERROR = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.ERROR";
		public static final String PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_SAVED";
	}
	
	/**
	 * Actions to use with service Intents.
	 */
	public class action {
		public static final String CANCEL = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.action.CANCEL";
		public static final String LOAD = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.action.LOAD";
		public static final String SAVE = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.action.SAVE";
		public static final String EXPAND = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.action.EXPAND";
	}
	
	/**
	 * Extras to use with service Intents.
	 */
	public class extra {
		public static final String STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
		public static final String MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
		public static final String PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/** name of the worker thread */
	private static final String TAG = "Audio265964_PlaylistManager";

	/** status of the current, or last-completed, operation of the service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** shared preferences name for the playlist service */
	public static final String SERVICE_SHARED_PREFS_NAME = "com.mivorio.dev540217.app748421.Audio265964.PlaylistManager";

	/** shared preferences key for the status of the  service */
	public static final String SERVICE_SHARED_PREF_STATUS_KEY = "STATUS";

	/** the Playlist that was loaded & expanded */
	private static Playlist currentPlaylist = null;

	/** used to load & save the Playlist */
	private volatile Playlist.PlaylistLoader playlistLoader = null;

	/** used to expand the Playlist */
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/** set once a CANCEL action has been received */
	private volatile boolean cancelled = false;

	/**
	 * Returns the current Playlist, as loaded, expanded or set by an activity.
	 * 
	 * @return current Playlist
	 */
	/* package */ static Playlist getPlaylist() {
		// Static, so the playlist is shared with activities and outlives any one instance of the
		// service.
		return currentPlaylist;
	}

	/**
	 * Method loads the Playlist from the given file.
	 * 
	 * @param maxAgeMilliSecs Number of milliseconds the Playlist can be in the cache for.
	 *        if the last-modified milliseconds time stamp is earlier than this value
	 *        then this method will return null.
	 *        Set to 0 or negative to use the file no matter what the age.
	 * @return Playlist loaded from the file if it could be found and format of
	 *         data could be parsed, and was less than maxAgeMilliSecs milliseconds old
	 *         otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the measured age includes the time spent
				// opening the file.
				long currTimeMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// A cancelled or failed open returns null without setting a status, leaving the
				// one the caller set.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long diff = currTimeMillis - playlistLoader.timestamp;
					// With the default one-day limit of 86,400,000 ms, a file modified 25 hours
					// earlier gives diff 90,000,000 and is STALE; a future-dated file gives diff <
					// 0 and is also STALE.
					if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this handler must stay
				// before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gets the status value from the shared preferences to communicate between an Activity
	 * and this service.
	 * 
	 * @param ctx the ContextWrapper which is used to get the SharedPreferences
	 * 
	 * @return the value of the status from which a loading indicator can be displayed/hidden
	 */
	static /* package */ PlaylistStatus getStatus(ContextWrapper ctx) {
		// Returns UNKNOWN when nothing is stored yet; the stored value outlives the service
		// instance, so it is the last status any instance wrote.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(SERVICE_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SERVICE_SHARED_PREF_STATUS_KEY)) {
			String val = prefs.getString(SERVICE_SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws on any string that is not a constant name; setStatus only ever stores
			// name(), so renaming a constant breaks values already stored.
			ret = PlaylistStatus.valueOf(val);
		}

		return ret;
	}

	/**
	 * Sets the Playlist wherever the static variable for it is located.
	 * This is called when activities are started and stopped to share the Playlist
	 * from one activity to another.
	 * 
	 * @param playlist the Playlist to share
	 */
	static /* package */ void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Method writes the Playlist to a file.
	 * 
	 * @param playlist the Playlist to be written
	 * @param filename filename of the playlist file to be written
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk = false;

		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					// record that the playlist has been saved
					setStatus(PlaylistStatus.SAVED);
					
					// notify interested activities that playlist has been saved
					Intent intent = new Intent();
					// SAVED is recorded before this broadcast so receivers checking getStatus
					// already see it.
					intent.setAction(broadcast.PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extra.FILENAME, filename);
					sendBroadcast(intent);

					savedOk = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Method records the status and stores it in the shared preferences.
	 * 
	 * @param status to make available to any activities that care
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is kept as well as the preference because broadcastError and the STATUS extras
		// read the field.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SERVICE_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SERVICE_SHARED_PREF_STATUS_KEY, status.name());
				// commit() returns only after the value is written, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last set, so callers must set the error status before calling
		// this.
		intent.putExtra(extra.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(extra.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(extra.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Method gets the current status from the shared preferences to determine if the 
	 * value is EXPANDING.
	 * 
	 * @param ctx Context wrapper which gives access to the shared preferences
	 * 
	 * @return true if status = EXPANDING, false if some other value
	 */
	static /* package */ boolean isExpanding(ContextWrapper ctx) {
		boolean isExpanding = false;
		
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		
		return isExpanding;
	}
	
	/**
	 * Method gets the current status from the shared preferences to determine if the 
	 * value is LOADING or EXPANDING.
	 * 
	 * @param ctx Context wrapper which gives access to the shared preferences
	 * 
	 * @return true if status = LOADING|EXPANDING, false if some other value
	 */
	static /* package */ boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean loading = false;
		
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		
		return loading;
	}
	
	/**
	 * Method gets the current status from the shared preferences to determine if the 
	 * value is SAVING or EXPANDING.
	 * 
	 * @param ctx Context wrapper which gives access to the shared preferences
	 * 
	 * @return true if status = SAVING|EXPANDING, false if some other value
	 */
	static /* package */ boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean saving = false;
		
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		
		return saving;
	}
	
	public Audio265964_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// do not cancel if saving!
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			// load
			if (com.mivorio.dev540217.app748421.Audio265964_PlaylistManager.action.LOAD.equals(action)) {
				// notify interested activities that we are now loading playlist
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(extra.FILENAME);
				// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. Pass 0
				// or less to accept a file of any age.
				long maxAge = intent.getLongExtra(extra.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel discards even a playlist that loaded successfully.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// notify interested activities that playlist has been set
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(broadcast.PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so receivers
							// calling getPlaylist get the new one.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(extra.FILENAME, filename);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// notify interested activities that playlist not loaded
						Intent beyondStaleIntent = new Intent();
						beyondStaleIntent.setAction(broadcast.PLAYLIST_NOT_LOADED);
						beyondStaleIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers read STATUS to tell STALE, NOT_FOUND and ERROR_LOADING apart.
						beyondStaleIntent.putExtra(extra.STATUS, status.name());
						beyondStaleIntent.putExtra(extra.FILENAME, filename);
						sendBroadcast(beyondStaleIntent);
					}
				}
			}

			// expand
			else
			if (com.mivorio.dev540217.app748421.Audio265964_PlaylistManager.action.EXPAND.equals(action)) {
				// notify interested activities that we are now expanding playlist
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expanding = currentPlaylist;
				if (expanding != null) {
					// The id is taken from the input playlist so error broadcasts can name it even
					// when expanding yields nothing.
					String playlistId = expanding.id;
					// All four resource ids must be supplied: 0 is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(extra.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(extra.TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(extra.FILENAME);
					boolean saveAfter = !"".equals(filename) && 
							intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					// cancelled before expanding started
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanding.id);
						return;
					}
					else 
					if (expanding != null) {
						Resources res = getResources();
						if (res != null) {

							playlistExpander = new Playlist.PlaylistExpander(expanding.id, expanding.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = expanding.author;
								expander.imageUrl = expanding.imageUrl;
								expander.description = expanding.description;
								expander.link = expanding.link;
								// Author, image, description and link come from the input
								// playlist; only the tracks come from the resource arrays.
								expanded = expander.expand(files, titles, descrs, trackTypes)
												   .build();
							}
						}
					}

					// expanding was cancelled while running
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Checked before the null result so a cancelled run reports
						// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					// if expanding just failed to complete, then notify now
					if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// expanding complete but still needs to post-process
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							Intent savedPlaylistIntent = new Intent();
							savedPlaylistIntent.setAction(broadcast.PLAYLIST_EXPANDED);
							savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling getPlaylist see
							// the expanded playlist.
							currentPlaylist = expanded;
							savedPlaylistIntent.putExtra(extra.PLAYLIST_ID, expanded.id);
							sendBroadcast(savedPlaylistIntent);
						}
						
						// Saving starts only after PLAYLIST_EXPANDED is sent; savePlaylist then
						// replaces EXPANDED with SAVING, and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							// this will broadcast PLAYLIST_SAVED if save was successful
							savePlaylist(expanded, filename);
						}
					}
				} else {
					// No playlist was loaded or set, so there is nothing to expand and no id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			
			// save the currently loaded and expanded playlist
			else
			if (com.mivorio.dev540217.app748421.Audio265964_PlaylistManager.action.SAVE.equals(action)) {
				// notify interested activities that we are now saving playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(extra.FILENAME);
				// Saves whatever playlist is current, whether loaded, expanded or set by an
				// activity; a null one ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			// CANCEL was sent so cancel all the operations
			else
			if (com.mivorio.dev540217.app748421.Audio265964_PlaylistManager.action.CANCEL.equals(action)) {
				// see onStartCommand for processing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because the single worker thread runs
			// queued intents one at a time and would only reach this one after the current
			// operation finished.
			if (com.mivorio.dev540217.app748421.Audio265964_PlaylistManager.action.CANCEL.equals(action)) {
				// This flag is never reset within this instance; a fresh instance of the service
				// starts with it false.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued to the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
