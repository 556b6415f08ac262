/*
 * Loads, expands and saves one shared playlist in the background, and reports each outcome by
 * broadcast. Requests arrive as intents whose action is LOAD, EXPAND, SAVE or CANCEL, and
 * onHandleIntent runs them one at a time on the worker thread. CANCEL is acted on at once in
 * onStartCommand on the main thread, which flags the running loader or expander. Each stage is
 * recorded by setStatus, both in a field and in private SharedPreferences, so the static helpers
 * can query progress without a service instance. EXPAND and SAVE work on the static
 * currentPlaylist left by an earlier LOAD, EXPAND or setCurrentPlaylist call.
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

// Playlist manager IntentService
public class Audio265955_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. It is replaced only by a successful LOAD or
     * EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand on CANCEL. It is checked after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError reads this field, so every caller sets the new status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
	}

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and its age is within
     * maxAgeMillis. Otherwise it returns null, leaving status STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING when the loader reports cancel or failure without throwing.
     */
    private Playlist loadPlaylist(String inputFileName, long maxAgeMillis) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before load, so age is measured from when loading began
                // and the time spent reading does not count.
                long startTimestampMillis = System.currentTimeMillis();
                loader.load(Audio265955_PlaylistManager.this,
                        inputFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = startTimestampMillis - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. Example: start
                    // 100000, loader.timestamp 40000, age 60000, max 86400000, giving FRESH. A
                    // timestamp later than the start gives a negative age, which counts as STALE
                    // unless the check is off.
                    if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                        newPlaylist = loader
                                .getPlaylist(Audio265955_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

	/**
	 * Yields UNKNOWN when no status has been stored. A stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev540217.app748421.Audio265955.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			val = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return val;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING with an error
	 * broadcast. An IOException from save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String outputFileName) {
        if (playlist != null && outputFileName != null && !"".equals(outputFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist to write it. While status is SAVING, onDestroy does
            // not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,
                        outputFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent
                        .putExtra(
                                "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                                outputFileName);
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from falling through to the ERROR_SAVING
                // code below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev540217.app748421.Audio265955.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus called from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present. The file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null)
            intent.putExtra(
                    "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                    fileName);
        if (playlistId != null)
            intent.putExtra(
                    "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        sendBroadcast(intent);
    }

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus val = readStatus(context);
		// EXPANDING counts as loading here.
		return (val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus val = readStatus(context);
		// EXPANDING also counts as saving here.
		return (val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING);
	}

	public Audio265955_PlaylistManager() {
		super("Audio265955_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is running or pending and not
        // saving is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Set before reading extras, so isLoading is already true while the load runs.
				setStatus(PlaylistStatus.LOADING);

				String inputFileName = intent
						.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long       maxAgeMillis = intent
						.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS",
									86400000);	// Default to 1 day

                Playlist newPlaylist;
                if (inputFileName == null || "".equals(inputFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFileName, null /*playlistId*/); // No playlist_id
                }
                else {
                    newPlaylist = loadPlaylist(inputFileName, maxAgeMillis);

                    // Any cancel signal wins even if a playlist was read. That result is dropped
                    // and currentPlaylist keeps its old value.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {    // Cancelled during load - or while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(inputFileName, null /*playlistId*/); // No playlist_id
                    }
                    else {
                        // The STATUS extra tells receivers why no playlist came back: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without an
                        // exception.
                        if (newPlaylist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent
                                    .putExtra(
                                            "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS",
                                            status.name());
                            broadcastIntent
                                    .putExtra(
                                            "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                                            inputFileName);
                            sendBroadcast(broadcastIntent);
                        } else {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent
                                        .putExtra(
                                                "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                                                inputFileName);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
			} else if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				
				// A local copy, so the expansion keeps using this playlist even if the static
				// field changes meanwhile.
				final Playlist requestPlaylist = currentPlaylist;
				
				if (requestPlaylist != null) {
					String playlistId = requestPlaylist.id;
					// Missing resource-id extras default to 0. That is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int	 descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int	 trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String outputFileName = intent
							.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
					// Needs the flag to be true and a file name other than the empty string. A
					// null name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(outputFileName)
							&& intent
							.getBooleanExtra(
									"com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

				    // A cancel that arrived before expansion starts ends the request without
				    // building anything.
				    if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError((String)null /*fileName*/, requestPlaylist.id /*playlistId*/);
					    return;
				    }
				    else  {
					    if (requestPlaylist != null) {
						    Resources mResources = getResources();
						
						    if (mResources != null) {
							    // The expander takes id and title from the current playlist, then
							    // description, category, author and image URL. Tracks come from
							    // the four parallel string arrays.
							    expander = new Playlist.PlaylistExpander(
									    requestPlaylist.id,
									    requestPlaylist.title);
							    if (expander != null) {
								    String[] files = mResources
										    .getStringArray(filesResId);
								    String[] titles = mResources
										    .getStringArray(titlesResId);
								    String[] descriptions = mResources
										    .getStringArray(descriptionsResId);
								    String[] trackTypes = mResources
										    .getStringArray(trackTypesResId);
								    expander.description = requestPlaylist.description;
								    expander.category = requestPlaylist.category;
								    expander.author = requestPlaylist.author;
								    expander.imageUrl = requestPlaylist.imageUrl;
								    newPlaylist = expander.expand(files,
										    titles, descriptions, trackTypes)
										    .build();
							    }
						    }
					    }
				    }

				    // Checked after build, so a cancel during expansion discards the built
				    // playlist.
				    if (expander != null && expander.isCancelled()) {
					    // Cancelled during expansion process
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError((String)null /*fileName*/, playlistId/*playlistId*/);
				    } else {
					    if (newPlaylist == null) {
						    setStatus(PlaylistStatus.ERROR_EXPANDING);
						    broadcastError((String)null /*fileName*/, playlistId);
					    } else {
						    setStatus(PlaylistStatus.EXPANDED);

						    if (newPlaylist != null) {
							    Intent broadcastIntent = new Intent();
							    broadcastIntent.setAction("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							    broadcastIntent
									    .addCategory(Intent.CATEGORY_DEFAULT);
							    currentPlaylist = newPlaylist;
							    broadcastIntent
									    .putExtra(
											    "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID",
											    newPlaylist.id);
							    sendBroadcast(broadcastIntent);
						    }

						    // Saving comes after the EXPANDED broadcast, so status moves EXPANDED,
						    // SAVING, then SAVED or ERROR_SAVING.
						    if (saveAfterExpanding) {
							    savePlaylist(newPlaylist, outputFileName);
						    }
					    }
				    }
				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null /*fileName*/, (String)null /*playlistId*/);
				}

			} else if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds. A null playlist or file name yields
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as soon as the intent is delivered, not after queued work. It flags the
        // running loader and expander and asks the service to stop.
        if (intent != null && "com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, but onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
