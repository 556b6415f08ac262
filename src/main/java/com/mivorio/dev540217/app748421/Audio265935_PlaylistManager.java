/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a broadcast in the DEFAULT category. onHandleIntent dispatches the LOAD, EXPAND and
 * SAVE actions. A successful LOAD or EXPAND replaces the static currentPlaylist, which EXPAND and
 * SAVE then read. Every step records a PlaylistStatus both in the volatile field and in
 * SharedPreferences under "STATUS", so the static helpers can query progress from any context.
 * CANCEL is handled in onStartCommand, which runs on the main thread, so it can flag and cancel
 * the tasks while the worker is still busy.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265935_PlaylistManager extends IntentService {

        /**
         * Static, so it is shared by every instance and stays set after the service stops. LOAD
         * and EXPAND set it; EXPAND and SAVE read it.
         */
        private static Playlist currentPlaylist;
        /**
         * Used for both loading and saving, because savePlaylist replaces it with a loader that
         * wraps the playlist. It is volatile because onStartCommand and onDestroy read it from the
         * main thread.
         */
        private volatile Playlist.PlaylistLoader loadTask;
        private volatile Playlist.PlaylistExpander expandTask;
        /**
         * Only onStartCommand sets this, and nothing clears it. Once set, every later LOAD in this
         * instance ends as CANCELLED_LOADING, and every later EXPAND with a current playlist stops
         * before expanding.
         */
        private volatile boolean cancelRequested;
        /**
         * Mirrors the persisted STATUS value. broadcastError reads it, so setStatus must be called
         * before an error is broadcast.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


        public Audio265935_PlaylistManager() {
            super("Audio265935_PlaylistManager");
        }

        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }

        /**
         * Returns the playlist only when the load succeeds and is fresh enough. Every other
         * outcome returns null, and the status records why.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            Playlist playlist = null;
            this.loadTask = new Playlist.PlaylistLoader();
            if (this.loadTask != null) {
                try {
                    // The time is taken before load runs, so the age is measured from when the
                    // call began and the time spent loading does not count against it.
                    long now = System.currentTimeMillis();
                    // If load reports cancellation or an error without throwing, nothing is
                    // read and the status keeps the caller's LOADING.
                    this.loadTask.load(this, filename);
                    if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed()) {
                        long age = now - this.loadTask.timestamp;
                        // With the default maximum of 86,400,000 ms, a playlist stamped 90,000,000
                        // ms ago is STALE and null is returned. A timestamp later than now gives a
                        // negative age, which also counts as stale. A maximum of zero or less
                        // skips the check entirely.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = this.loadTask.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is a subclass of IOException, so this handler must
                    // stay ahead of the general one to be reached.
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e2) {
                    e2.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return playlist;
        }

        /**
         * Reads the persisted status, so it works without a running service instance and returns
         * UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException if
         * the stored name is not a current constant.
         */
        static PlaylistStatus getStatus(ContextWrapper context) {
            PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager", MODE_PRIVATE);
            return (prefs != null && prefs.contains("STATUS")) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status2;
        }

        static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
        }

        /**
         * Saves the playlist, then either sends PLAYLIST_SAVED with the filename or sets
         * ERROR_SAVING and sends an error broadcast. A null playlist, or a null or empty filename,
         * fails before any loader is created.
         */
        private void savePlaylist(Playlist playlist, String filename) {
            if (playlist == null || filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
                return;
            }
            // This repeats what the SAVE action already set, because the expand-then-save path
            // arrives here with the status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask != null) {
                try {
                    this.loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String) null);
                }
            }
        }

        /**
         * commit() blocks until the value is written. Every caller runs on the worker thread, and
         * the stored status is updated before any broadcast that follows it.
         */
        private void setStatus(PlaylistStatus newStatus) {
            this.status = newStatus;
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("STATUS", newStatus.name());
                    editor.commit();
                }
            }
        }

        /**
         * The STATUS extra is always added. The filename or playlist id is added only when
         * non-null: LOAD and SAVE errors pass the filename, EXPAND errors pass the old playlist
         * id.
         */
        private void broadcastError(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", this.status.name());
            if (filename != null) {
                intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            sendBroadcast(intent);
        }

        static boolean isExpanding(ContextWrapper context) {
            return getStatus(context) == PlaylistStatus.EXPANDING;
        }

        /**
         * These checks read the stored status, which stays as it was until the next setStatus, so
         * they can still report LOADING or EXPANDING after the service has stopped.
         */
        static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus stat = getStatus(context);
            return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus stat = getStatus(context);
            return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            // The loader is left alone while the status is SAVING, so a save in progress is not
            // marked cancelled. Otherwise a pending or running loader is cancelled by setting its
            // state directly.
            if (!(this.status == PlaylistStatus.SAVING || this.loadTask == null)) {
                if (this.loadTask.isPending() || this.loadTask.isRunning()) {
                    this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
            // The expander is cancelled only when it is running or pending.
            if (!(this.expandTask == null || (!this.expandTask.isRunning() && !this.expandTask.isPending()))) {
                this.expandTask.cancel();
            }
            super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.action.LOAD".equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                    // The default maximum age is 86,400,000 ms, which is 24 hours.
                    long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                    if (filename != null && !"".equals(filename)) {
                        Playlist playlist2 = loadPlaylist(filename, maxAgeMillis);
                        // Cancellation is checked after loading finishes and takes priority, so a
                        // playlist that did load is discarded and currentPlaylist stays unchanged.
                        if (this.cancelRequested || (this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, (String) null);
                        } else if (playlist2 != null) {
                            if (playlist2 != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                newIntent.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is set before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist2;
                                newIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(newIntent);
                            }
                        } else {
                            Intent newIntent2 = new Intent();
                            newIntent2.setAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            newIntent2.addCategory("android.intent.category.DEFAULT");
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                            // load failed quietly.
                            newIntent2.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", this.status.name());
                            newIntent2.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(newIntent2);
                        }
                    } else {
                        // A missing or empty filename ends here without attempting a load.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, (String) null);
                    }
                } else if ("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // This local copy keeps the playlist fixed for the rest of the expansion, even
                    // if setCurrentPlaylist is called meanwhile.
                    Playlist currentPlaylist2 = currentPlaylist;
                    if (currentPlaylist2 != null) {
                        String oldPlaylistId = currentPlaylist2.id;
                        // The caller must supply all four array resource IDs. A missing extra
                        // falls back to 0, which no resource has.
                        int playlistResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename2 = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
                        // A null filename still passes the empty check. With the flag true,
                        // saveAfterExpand is then true, and savePlaylist reports ERROR_SAVING
                        // after the PLAYLIST_EXPANDED broadcast.
                        boolean saveAfterExpand = !"".equals(filename2) && intent.getBooleanExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist playlist3 = null;
                        if (this.cancelRequested) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String) null, currentPlaylist2.id);
                            return;
                        } else if (currentPlaylist2 != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The expander starts with the current id and title and is given
                                // the old description. The four resource arrays are then expanded
                                // and built into the new playlist.
                                this.expandTask = new Playlist.PlaylistExpander(currentPlaylist2.id, currentPlaylist2.title);
                                if (this.expandTask != null) {
                                    String[] files = r.getStringArray(playlistResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    this.expandTask.description = currentPlaylist2.description;
                                    playlist3 = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A cancelled expander takes priority over a built playlist. Errors report
                        // the id the playlist had before expansion.
                        if (this.expandTask != null && this.expandTask.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String) null, oldPlaylistId);
                        } else if (playlist3 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist3 != null) {
                                Intent newIntent3 = new Intent();
                                newIntent3.setAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                newIntent3.addCategory("android.intent.category.DEFAULT");
                                // The extra carries the id of the new playlist, which may differ
                                // from oldPlaylistId.
                                currentPlaylist = playlist3;
                                newIntent3.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                                sendBroadcast(newIntent3);
                            }
                            if (saveAfterExpand) {
                                savePlaylist(playlist3, filename2);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, oldPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, (String) null);
                    }
                } else if ("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.action.SAVE".equals(action)) {
                    // savePlaylist may change this straight to ERROR_SAVING when there is no
                    // current playlist or no filename.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME"));
                } else {
                    "com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.action.CANCEL".equals(action);
                }
            }
        }

        /**
         * IntentService calls this on the main thread before it queues the intent, so a CANCEL
         * takes effect while a LOAD or EXPAND is still running on the worker.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null && "com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelRequested = true;
                if (this.loadTask != null) {
                    this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                stopSelf();
            }
            // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent,
            // where it does nothing.
            return super.onStartCommand(intent, flags, startId);
        }
    }
