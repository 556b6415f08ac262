/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each outcome is announced by a broadcast, and failures go through
 * broadcastError. The static currentPlaylist links the actions: a successful LOAD or EXPAND
 * replaces it, while EXPAND and SAVE read it, so they need an earlier LOAD or setCurrentPlaylist.
 * setStatus mirrors each status change into private SharedPreferences, where the static is*
 * helpers read it. CANCEL is handled in onStartCommand on the main thread, so it can reach work
 * already running.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265941_PlaylistManager extends IntentService {

  /**
   * Static, so it is shared by every instance of the service and by callers of the static
   * accessors.
   */
  private static Playlist currentPlaylist; // last loaded or expanded playlist

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. broadcastError copies it into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current status
  private volatile boolean cancelled; // set when a cancel request arrives

  /**
   * Replaced on every loadPlaylist and savePlaylist call, so cancellation acts on whichever of the
   * two ran last.
   */
  private volatile Playlist.PlaylistLoader loader; // used by this service only
  private volatile Playlist.PlaylistExpander expander; // used by this service only

  public Audio265941_PlaylistManager() {
    super("Audio265941_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return Audio265941_PlaylistManager.currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Only setStatus writes the key, always with
   * an enum name, so valueOf normally finds a matching constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.mivorio.dev540217.app748421.Audio265941.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(
            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio265941_PlaylistManager.currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {

    // don't interrupt a save operation
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.action.LOAD".equals(action)) {
        // load playlist from file
        Playlist playlist = null;
        this.setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms, which is 24 hours. A value of 0 or less turns off the age check
        // in loadPlaylist.
        long maxAge = intent.getLongExtra(
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        // With a null filename the error broadcast has no FILENAME extra. With "" the extra is
        // sent as an empty string.
        if (filename == null || "".equals(filename)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);

          // playlist loaded (null if it couldn't be loaded)
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
              .isCancelled())) {
            // loading cancelled; abort
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else {

            if (playlist != null) {
              // success loading a playlist from a file
              if (playlist != null) {
                Intent bcast = new Intent();
                bcast.setAction(
                    "com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on this path, and status keeps the FRESH value set
                // by loadPlaylist.
                Audio265941_PlaylistManager.currentPlaylist = playlist;
                bcast.putExtra(
                    "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                    filename);
                sendBroadcast(bcast);
              }
            } else {
              // nope, couldn't load it
              Intent bcast = new Intent();
              bcast.setAction(
                  "com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              );
              bcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING. If the
              // loader failed without throwing, status is still LOADING.
              bcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS",
                  status.name()
              );
              bcast.putExtra(
                  "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                  filename);
              sendBroadcast(bcast);
            }
          }
        }
      } else if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.action.EXPAND".equals(action)) {
        // expand last-loaded playlist
        this.setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        Playlist srcPlaylist = Audio265941_PlaylistManager.currentPlaylist;
        if (srcPlaylist == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = srcPlaylist.id;
          int filesResId =
              intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId =
              intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsResId = intent
              .getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId =
              intent.getIntExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String playlistFilename =
              intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so with the flag set, savePlaylist is
          // still called and reports ERROR_SAVING.
          boolean savePlaylist =
              (!"".equals(playlistFilename))
              && intent.getBooleanExtra(
                  "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // Checks for cancellation before any resources are read, and returns without expanding.
          if (cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcPlaylist.id);
            return;

          } else if (srcPlaylist != null) {
            // we have a playlist to expand
            Resources res = this.getResources();

            if (res != null) {

              // Stored in the field before expand runs, so a CANCEL arriving during expansion
              // reaches this expander.
              expander = new Playlist.PlaylistExpander(srcPlaylist.id,
                  srcPlaylist.title);
              if (expander != null) {

                // parallel arrays describing the tracks
                String[] paths = res.getStringArray(filesResId);
                String[] names = res.getStringArray(titlesResId);
                String[] descs = res.getStringArray(descsResId);
                String[] types = res.getStringArray(typesResId);

                // Copying the owner keeps the expanded playlist's metadata the same as the
                // source's.
                expander.author = srcPlaylist.author;
                playlist =
                    expander
                        .expand(paths, names, descs, types).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }

          } else {
            playlist = null;
          }

          // Checked again after expand returns, because a CANCEL may have arrived while it ran.
          if (cancelled || (expander != null && expander.isCancelled())) {
            // expansion has been interrupted; abort
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (playlist != null) {
              // EXPANDED is set before the broadcast. An optional save then changes status to
              // SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast.
              this.setStatus(PlaylistStatus.EXPANDED);
              if (playlist != null) {
                Intent bcast = new Intent();
                bcast.setAction(
                    "com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                );
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio265941_PlaylistManager.currentPlaylist = playlist;
                bcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id
                );
                sendBroadcast(bcast);
              }
              if (savePlaylist) {
                savePlaylist(playlist, playlistFilename);
              }
            } else {
              this.setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
      } else if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.action.SAVE".equals(action)) {

        this.setStatus(PlaylistStatus.SAVING);
        // Saves whatever LOAD, EXPAND or setCurrentPlaylist left here. With no playlist,
        // savePlaylist reports ERROR_SAVING.
        final Playlist playlist = Audio265941_PlaylistManager.currentPlaylist;
        String filename = intent
            .getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.action.CANCEL".equals(action)) {
        // no-op; cancellations are handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread before the intent is queued, so the flags are set while the
      // worker may still be busy. super.onStartCommand still queues the CANCEL intent, and
      // onHandleIntent ignores it.
      if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Reads the persisted status rather than the field, so it shows the last status set even after
   * the service has been destroyed.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING
           || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING
           || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns null unless the file loads and is fresh enough. The reason is left in status. now is
   * taken before load, so the time spent loading does not count toward the age.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed())) {
          // not cancelled, not interrupted
          long age = now - loader.timestamp;
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is 90000000,
          // which exceeds maxAge, so status becomes STALE and null is returned. A negative age,
          // meaning a timestamp later than now, also counts as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            // stale playlist
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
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

    return playlist;
  }

  /**
   * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
   * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so onDestroy and CANCEL then see this saver rather than any
      // earlier loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent bcast = new Intent();
        bcast.setAction(
            "com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(
            "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
            filename);
        sendBroadcast(bcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is updated first, for broadcastError and onDestroy. commit writes synchronously, so
   * getStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev540217.app748421.Audio265941.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current status field, so each caller sets the error status
   * before calling this. Null arguments add no extra.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent bcast = new Intent();
    bcast.setAction(
        "com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.ERROR"
    );
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    bcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      bcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      bcast.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    sendBroadcast(bcast);
  }
}
