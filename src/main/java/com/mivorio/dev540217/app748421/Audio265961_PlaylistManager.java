/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome through broadcasts. A loaded
 * or expanded playlist is kept in a static current playlist, which later expand and save requests
 * read; if none is set, they report an error. Every status change goes both to a volatile field
 * and to a private SharedPreferences entry, so the static helpers let other components check
 * progress without binding to the service. A cancel request is caught in onStartCommand on the
 * main thread, where it sets a flag and cancels the active loader or expander while the worker is
 * still busy.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265961_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a service instance and is shared between threads without locking;
	 * within this class it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the loader
	 * or expander that the worker thread created most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in this class, so once a cancel arrives, every later load or expand
	 * handled by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio265961_PlaylistManager() {
		super("Audio265961_PlaylistManager");
	}
	
	/**
	 * Returns null whenever the playlist is cancelled, failed, stale, missing or unreadable. A
	 * cancel or a failure without an exception leaves the status at LOADING. A maxAgeInMs of zero
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {	// should be true but check loader is available before using
			try {
				// The time is taken before the load, so age is measured from the request rather
				// than from when reading finished.
				final long rightNow = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long timePlaylistSaved = loader.timestamp;
					final long duration = (maxAgeInMs <= 0)?0:(rightNow - timePlaylistSaved);
					// Example: with a max age of 86,400,000 ms and a file saved 90,000,000 ms
					// earlier, the duration exceeds the limit and the status becomes STALE. A
					// negative duration, meaning a timestamp in the future, is also treated as
					// stale.
					if((maxAgeInMs > 0) && ((duration < 0) || (duration > maxAgeInMs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when none was ever written. Enum valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager",
				MODE_PRIVATE);
		if((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast. Only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean saved = false;
		
		if((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader; because the status
			// is SAVING, it does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Commit writes synchronously on the worker thread, so the stored status is already updated
	 * before any broadcast that follows it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager", MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the status first. The file
	 * name and id extras are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so any component
	 * with a ContextWrapper can call them.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save in progress is not abandoned partway.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// default to 1 day cache
				final long maxAgeInMs = intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if((playlistFile != null) && !"".equals(playlistFile)) {
					final Playlist thePlaylist = loadPlaylist(playlistFile, maxAgeInMs);
					// Cancellation is checked after the load returns, so a cancel that arrived
					// during loading overrides any result. The expander check also covers an
					// expander left from an earlier expand.
					if(cancelled || (((loader != null) && loader.isCancelled())) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if(thePlaylist != null) {	// if the playlist was loaded
						if(thePlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio265961_PlaylistManager.setCurrentPlaylist(thePlaylist);
							broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", playlistFile);
							sendBroadcast(broadcast);	
						}
					} else {
						// The status extra tells receivers why loading did not succeed, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", playlistFile);
						sendBroadcast(broadcast);
					}
				} else {
					// Reached when the file name extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
				
			} else if("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null) {	// if there is a current playlist to expand
					final String unExpandedPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0, which is not a valid resource id, so
					// expansion depends on the caller supplying all four.
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFile = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
					// A missing file name passes the empty-string test, because equals with null
					// is false, and savePlaylist then reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(playlistFile)
							&& intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist thePlaylist = null;

					// Catches a cancel that arrived before expansion started; the status set here
					// is checked again below.
					if(cancelled) {	// if the request was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if(currentPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// Only the id and title go to the constructor; author, description and
							// image URL are copied onto the expander separately.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null) {
								final String[] playlistFiles = resources.getStringArray(filesResourceId);
								final String[] playlistTitles = resources.getStringArray(titlesResourceId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsResourceId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResourceId);
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								thePlaylist = expander.expand(playlistFiles, playlistTitles,
										playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					
					// Prevents a second error broadcast for a cancel that was already reported.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the request was found cancelled
					} else if((expander == null) || !expander.isCancelled()) {
						if(thePlaylist != null) {	// if the playlist has just been expanded
							setStatus(PlaylistStatus.EXPANDED);
							if(thePlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is swapped before sending, so receivers
								// calling getCurrentPlaylist get the expanded version.
								Audio265961_PlaylistManager.setCurrentPlaylist(thePlaylist);
								broadcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
								sendBroadcast(broadcast);	
							}
							// if requested, save the expanded playlist
							if(saveExpandedPlaylist) {
								// The status then moves from EXPANDED through SAVING to SAVED or
								// ERROR_SAVING.
								savePlaylist(thePlaylist, playlistFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unExpandedPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unExpandedPlaylistId);
					}
				} else {
					// No current playlist exists, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				
				
			} else if("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The current playlist may be null, and savePlaylist then reports ERROR_SAVING.
				savePlaylist(Audio265961_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME"));
				
			} else if("com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.action.CANCEL".equals(action)) {
				// handled by onStartCommand
			}
			

		}
	}	// onHandleIntent
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach work
		// still running on the worker thread. The cancel intent is still passed to super, so it is
		// queued and later ignored by onHandleIntent.
		if((intent != null) && "com.mivorio.dev540217.app748421.Audio265961.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}	// Audio265961_PlaylistManager
