/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. The current status is kept in a
 * volatile field and also written to private shared preferences under STATUS_KEY, so the static
 * helpers can read it from any ContextWrapper without reaching the service. The loaded or expanded
 * playlist is kept in a static field that callers read through getCurrentPlaylist. A cancel
 * request is handled in onStartCommand on the main thread before it is queued, so it can flag the
 * loader or expander while onHandleIntent is still busy.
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

public class Audio265967_PlaylistManager extends IntentService {
	
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast read it to
	 * report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader storage;
    /**
     * Set only by the cancel action and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

	static final String STATUS_KEY = "STATUS";
    static final String PREFERENCE_NAME = "com.mivorio.dev540217.app748421.Audio265967.PlaylistManager";
    static final String BROADCAST_PLAYLIST_LOADED = PREFERENCE_NAME + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFERENCE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFERENCE_NAME + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFERENCE_NAME + ".broadcast.ERROR";
	private static final String ACTION_LOAD = PREFERENCE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFERENCE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFERENCE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFERENCE_NAME + ".action.CANCEL";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";


    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise the stored name goes through valueOf,
	 * which throws if the string is not a PlaylistStatus name, and only setStatus writes this key.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
		    retval = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	public Audio265967_PlaylistManager() {
		super("Audio265967_PlaylistManager");
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed; in the
	 * last two cases no status is set, so it stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillis) {
		Playlist retval = null;
        storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
			    // Time is read before loading so load duration does not count toward age; with a
			    // max of 86400000 and a timestamp 10 hours old, age 36000000 is within range and
			    // gives FRESH, while a future timestamp gives negative age and STALE.
			    long currentTime = System.currentTimeMillis();
				storage.load(Audio265967_PlaylistManager.this, filename);
				 if (!storage.isCancelled() && !storage.hasFailed()) {
                     long playlistAge = currentTime - storage.timestamp;
                     // A non-positive maximum age means the stored playlist never expires
                     if (maxPlaylistAgeInMillis > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeInMillis)) {
                         setStatus(PlaylistStatus.STALE);
                     } else {
                         retval = storage.getPlaylist(Audio265967_PlaylistManager.this);
                         setStatus(PlaylistStatus.FRESH);
                     }
				 }
			} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first; a missing file becomes NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * The field is updated before the preferences, and commit writes synchronously, so a getStatus
	 * call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
			try {
				storage.save(Audio265967_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
				// Returning here keeps a successful save from falling through to the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel can mark the running loader or
	 * expander before the intent is passed to super and queued behind the current work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}	
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // A save in progress is left running; the loader is marked cancelled only if it is pending
        // or running and no save is under way.
        boolean isSaving = (status == PlaylistStatus.SAVING);
		if (!isSaving && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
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
                // Defaults to one day
                final long maxPlaylistAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails right away with ERROR_LOADING and never creates a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillis);
					// Cancellation wins over a returned playlist, so a playlist loaded just before
					// a cancel is discarded; a cancelled expander left from an earlier expand in
					// this instance also lands here.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting so receivers
                            // that call getCurrentPlaylist get the new one; FRESH was already set
                            // in loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
						}
					} else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed loader.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
				// tmp is a snapshot of the static field, so a setCurrentPlaylist call during
				// expansion does not change the source playlist.
				Playlist playlist = null, tmp = currentPlaylist;
				String playlistId = null;
				if (tmp != null) {
					playlistId = tmp.id;
					// A missing extra yields 0, and getStringArray throws
					// Resources.NotFoundException for an id of 0; that exception is not caught
					// here.
					final int allFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int allTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int allDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int allTrackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this check because "".equals(null) is false;
	                // savePlaylist then rejects it and sets ERROR_SAVING.
	                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) && !("".equals(playlistFilename));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmp.id);
						return;
					} else if (tmp != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander goes into the field so a cancel can reach it;
							// metadata is copied from the current playlist before expanding.
							expander = new Playlist.PlaylistExpander(tmp.id, tmp.title);
							if (expander != null) {
								String[] allFiles = res.getStringArray(allFilesRes);
								String[] allTitles = res.getStringArray(allTitlesRes);
								String[] allDescriptions = res.getStringArray(allDescriptionsRes);
								String[] allTrackTypes = res.getStringArray(allTrackTypesRes);
								expander.description = tmp.description;
								expander.author = tmp.author;
								expander.imageUrl = tmp.imageUrl;
								expander.category = tmp.category;
								playlist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
						// The order is EXPANDED, then the broadcast, then the optional save, which
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
		        		}
		                if (saveAfterExpanding) {
		                    savePlaylist(playlist, playlistFilename);
		                }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error is
					// broadcast with a null playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input; with no current playlist or no
				// filename it ends at ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
			}
		}
	}
}
