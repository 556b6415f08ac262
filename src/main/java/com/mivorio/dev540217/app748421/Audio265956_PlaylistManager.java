/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * records each status change in private SharedPreferences, and reports each outcome through a
 * broadcast. onHandleIntent dispatches on the intent action: load goes through loadPlaylist,
 * expand builds a new playlist from four string-array resources, and save goes through
 * savePlaylist. A successful load or expand replaces the static currentPlaylist, which later
 * expand and save jobs read. Cancel intents act in onStartCommand on the main thread by flagging
 * the service and cancelling the active loader or expander. The static status helpers read the
 * persisted status back through any ContextWrapper.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265956_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance within the process; it is replaced only after a
	 * fresh load or a finished expansion.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio265956_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader for either a load or a save, since savePlaylist replaces it too;
	 * onStartCommand and onDestroy reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel intent and not cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio265956_PlaylistManager() {
		super("Audio265956_PlaylistManager");
	}
	
	public static final String PREFS_NAME = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string is always written by
	 * setStatus as an enum name, so valueOf can parse it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null && settings.contains(PREFS_STATUS)) {
			returnValue = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return returnValue;
			
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel is handled here rather than in onHandleIntent because queued intents run one
		// after another, so a queued cancel would only be seen after the running job had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (playlistFile != null) {
				// Marks the loader cancelled; loadPlaylist and then onHandleIntent check
				// isCancelled after load returns and report CANCELLED_LOADING.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
			
		}

		// The cancel intent is still passed on and queued, but onHandleIntent ignores that action.
		return super.onStartCommand(intent, flags, startId);
		
	}

	@Override
	public void onDestroy() {
		
		// A running save is left to finish; only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the null-playlist case, so a cancelled load
					// ends in an ERROR broadcast with CANCELLED_LOADING rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						if (playlist != null) {
							
				        	Intent broadcast = new Intent();
				        	
				        	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
				        	currentPlaylist = playlist;
				        	
							broadcast.putExtra(
									EXTRA_FILENAME,
									filename);
							
			            	this.sendBroadcast(broadcast);
			            	
						}
						
					} else {
						
			        	// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
			        	// carries what it left, such as STALE, NOT_FOUND or ERROR_LOADING, or
			        	// still LOADING when the loader reported failure without throwing.
			        	Intent broadcast = new Intent();
			        	
			        	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
			        	broadcast.putExtra(
								EXTRA_STATUS,
								status.name());
			        	
			        	broadcast.putExtra(
								EXTRA_FILENAME,
								filename);
			        	
		            	this.sendBroadcast(broadcast);
		            	
					}
					
				} else {

					// Filename is null or empty
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the shared playlist once so the whole job works on one value even if
				// another instance replaces it.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
				
					final String playlistId = playlist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes the empty-string test, so with the flag true the save
					// is attempted and savePlaylist reports ERROR_SAVING; an empty filename
					// disables saving whatever the flag says.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					com.mivorio.dev540217.app748421.Playlist expandedPlaylist = null;
					
					boolean cancelledBeforeExpanding = false;
					
					if (cancelled || playlist == null) {
						cancelledBeforeExpanding = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						
						Resources resources = getResources();
						
						if (resources != null) {
						
							// Kept in the field so a cancel or onDestroy arriving during expand()
							// can call cancel() on it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlistExpander != null) {
								
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								
							}
							
						}	
						
					}
					
					// Outcomes are chosen in order: cancelled before starting, expander cancelled
					// during the run, built playlist, otherwise ERROR_EXPANDING.
					if (cancelledBeforeExpanding) {
						// Already reported as cancelled above.
					} else if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							
				        	Intent broadcast = new Intent();
				        	
				        	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	
				        	// Later save and expand jobs now see the expanded playlist instead of
				        	// the loaded one.
				        	currentPlaylist = expandedPlaylist;
				        	
							broadcast.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							
			            	this.sendBroadcast(broadcast);
			            	
						}
						
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							
							savePlaylist(expandedPlaylist, filename);
							
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					
				} else {
					
					// Expansion needs a playlist from an earlier load or expand in this process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
			
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null current playlist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand
				
			}
			
		}
		
	}

	/**
	 * Returns the loaded playlist only when it is fresh; otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged when the loader was cancelled or
	 * failed. A maxAgeMillisecs of 0 or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist returnValue = null;
		
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {

				// The current time is taken before loading, so the file's age is measured from the
				// start of the job.
				final long fileDate = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				} else {

					// Example: with the 86400000 ms default and a timestamp 90000000 ms old, the
					// elapsed time exceeds the limit and the playlist is STALE; a timestamp in the
					// future gives a negative value and is also STALE.
					long elapsedTime = fileDate - playlistFile.timestamp;

					if (maxAgeMillisecs > 0 && (elapsedTime < 0
							|| elapsedTime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						returnValue = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}

				}
				
			} catch (FileNotFoundException e) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			
			}
			
		}
		
		return returnValue;
		
	}
	
	/**
	 * The success path returns right after the SAVED broadcast; null or empty input and any
	 * IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		final Playlist playlistToSave = playlist;
		
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			
			// SAVING is set before the loader is replaced, so onDestroy will not cancel this save.
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);

			if (playlistFile != null) {
				try {

					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
		        	Intent broadcast = new Intent();
		        	
		        	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(
							EXTRA_FILENAME,
							filename);
					
	            	this.sendBroadcast(broadcast);
	            	
	            	return;
	            	
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
	}
	
	/**
	 * commit() writes synchronously, so the static getStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		SharedPreferences theSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (theSettings != null) {
			
			SharedPreferences.Editor	theSettings_Editor = theSettings.edit();
			
			if (theSettings_Editor != null) {
				
				theSettings_Editor.putString(PREFS_STATUS, status.name());
				theSettings_Editor.commit();
				
			}
			
		}
		
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the error status before calling
	 * this; the filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String file, String playlistId) {
		
		Intent broadcast = new Intent();

    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(
				EXTRA_STATUS,
				status.name());

		if (file != null) {
		
			broadcast.putExtra(
					EXTRA_FILENAME,
					file);
			
		}
		
		if (playlistId != null) {
		
			broadcast.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
			
		}
		
    	this.sendBroadcast(broadcast);
		
	}
	
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
