/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService, mirroring
 * its state in a seek bar, time labels, a title line and play/pause buttons. The playlist is
 * either built at once from resource arrays or requested from Audio265959_PlaylistManager, whose
 * load, expand and error broadcasts PlaylistManagerReceiver turns into a new playlist for the
 * adapter and the service. AudioServiceReceiver updates the controls from playback broadcasts, but
 * only while the service is playing this screen's playlist. Receivers and the service binding are
 * set up in onStart and released in onStop, and shuffle and repeat modes are kept in shared
 * preferences. Row context menus set sounds (behind write-settings and storage permission
 * prompts), share, manage cached downloads, and fetch track details into dialogs.
 */
package com.mivorio.dev540217.app748421;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio265959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Dialog ids for the managed showDialog/removeDialog calls. DIALOG_TRACK_INFO shows fields that
   * are already gathered. DIALOG_GET_TRACK_INFO is a progress dialog, and preparing it in
   * onPrepareDialog is what starts the lookup.
   */
  protected final static int DIALOG_TRACK_INFO = 2;
  protected final static int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Storage permission request codes. The same values are kept in pendingPermissionType and are
   * mapped to ringtone types 1, 2 and 4 in onRequestPermissionsResult and
   * setRingtoneWithPermission, so they must stay in step with those switches.
   */
  private final static int REQUEST_RINGTONE_PERMISSION = 1;
  private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
  private final static int REQUEST_ALARM_PERMISSION = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult when the user
   * comes back.
   */
  private final static int REQUEST_WRITE_SETTINGS = 50;
  private static boolean initialized = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Set in playerConnection.onServiceConnected and cleared in onDestroy. Binding is asynchronous,
   * so nearly every method null-checks it before use.
   */
  private AudioService audioService;
  private Playlist playlist;
  /**
   * Together these flags stop onStart from binding twice and tell onStop whether unbindService is
   * needed. Pending is set just before bindService, and bound is set once the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  /**
   * Cache service binding state; cacheConnection sets cacheBound and clears both fields when the
   * service disconnects.
   */
  private boolean cacheBound;
  private CacheLoadTask cacheSession;
  private int toolbarColor;
  /**
   * -1 means no ringtone request is waiting. The pair carries a request across the permission
   * rationale dialog, the system permission prompt and the write-settings screen, and every
   * finishing path resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  private AudioCacheService cacheService;
  int shareSourceId = -1;
  private boolean playlistExpandable;
  /**
   * When true, the next setupList or service connection that finds both a playlist and a service
   * starts track 0 and then clears the flag; onCreate sets it false.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set from the inflated menu only when needRefreshAction holds. startProgressWhenReady records a
   * spinner request made before the menu existed, so onCreateOptionsMenu can start it later.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; it is true for playlists that can
   * be expanded.
   */
  private boolean needRefreshAction;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toastView = null;
  /**
   * ARGB tint colors, starting as semi-opaque white. applyColors replaces them from the toolbar
   * theme or the swatch text color. Active tints the main controls, inactive tints the shuffle and
   * repeat indicators when their mode is off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * Gates for the context menu. The ringtone, notification, alarm and share items are added in
   * onCreateItemContextMenu, and acted on in onContextItemSelected, only while their flag is true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the current-time blink; the blinker runnable flips it on each run.
   */
  private boolean blinkVisible = false;
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int lastRotation = -1;

  private SetRingtoneReceiver ringtoneReceiver;
  private Audio265959.AudioServiceReceiver audioServiceReceiver;
  private Audio265959.PlaylistManagerReceiver playlistReceiver;
  private Audio265959.CacheSyncTask cacheSyncTask;
  /**
   * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
   * no_track string to decide whether a stop or a stopped now-playing update blanks the title.
   */
  private String statusText;
  /**
   * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
   * and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Contents and scroll offset of the track info dialog. They are written to the instance state
   * and read back in onCreate, so a recreated activity can show the same dialog again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. A non-null value in the saved state means a lookup was
   * running, so onCreate treats it like an open dialog.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose metadata lookup returned null or the empty result; isNewHtml
   * returns false for it, so that URL is not fetched again. volatile makes a write on one thread
   * visible to reads on others.
   */
  volatile String lastBad7Html;
  boolean showingTrackInfo;

  /**
   * Created with the activity on its main thread. Task callbacks post dialog changes through it so
   * removeDialog and showDialog run on that thread.
   */
  private final Handler handler = new Handler();

  // Toggles the visibility of the current time while playback is paused.
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // The blinker calls this repeatedly, and each run flips blinkVisible, so the label
      // alternates between visible and invisible. The null check is needed because setCurrentTime
      // looks the view up lazily.
      if(currentTimeView != null) {
        if(blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }

    }
  });

  /**
   * Applies AudioService broadcasts to the controls. Every action is ignored unless
   * isPlayingCurrentPlaylist holds, so playback of some other playlist never overwrites this
   * screen's title, seek bar or buttons. TRACK_CHANGED is registered but matches no branch that
   * acts.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(Audio265959.this.isPlayingCurrentPlaylist()) {
        if("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold the exact name of a PlaybackState constant; Enum.valueOf
          // throws on any other name and on null.
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing: shows the service's title, switches to the pause button, stops any blink
            // and resets progress and the time label to 0:00.
            case Preparing:
              if (Audio265959.this.audioService != null) {
                Audio265959.this.setTrackTitle(Audio265959.this.audioService.getTrackTitle());
              }
              Audio265959.this.updatePlayPauseButtons(true);
              if (Audio265959.this.titleBlinker != null && Audio265959.this.currentTimeView != null) {
                Audio265959.this.titleBlinker.stop();
                Audio265959.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              if (Audio265959.this.seekBar != null) {
                Audio265959.this.seekBar.setProgress(0);
              }
              Audio265959.this.setCurrentTime("0:00");
              break;
            case Stopped:
              // onStop drops the seekBar reference, so it is looked up again here before being
              // reset.
              if (Audio265959.this.seekBar == null) {
                Audio265959.this.seekBar = ((SeekBar)Audio265959.this.findViewById(R.id.seekbar));
              }
              if (Audio265959.this.seekBar != null) {
                Audio265959.this.seekBar.setProgress(0);
              }
              Audio265959.this.setCurrentTime("0:00");
              Audio265959.this.updatePlayPauseButtons(false);
              if (Audio265959.this.titleBlinker != null && Audio265959.this.currentTimeView != null) {
                Audio265959.this.titleBlinker.stop();
                Audio265959.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              // The title is blanked only when it is not already the no_track placeholder, so that
              // text survives a stop.
              if (Audio265959.this.statusText != null && !Audio265959.this.statusText.equals(Audio265959.this.getString(R.string.no_track))) {
                Audio265959.this.setTrackTitle("");
              }
              break;
            // Playing: updateSeekBar reloads duration, position and title and schedules
            // progressUpdater; the blink is stopped with the label left visible.
            case Playing:
              Audio265959.this.updateSeekBar();
              Audio265959.this.updatePlayPauseButtons(true);
              if (Audio265959.this.titleBlinker != null && Audio265959.this.currentTimeView != null) {
                Audio265959.this.titleBlinker.stop();
                Audio265959.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused: the play button returns and the current time starts blinking until the next
            // Preparing, Stopped or Playing state.
            case Paused:
              Audio265959.this.updatePlayPauseButtons(false);
              if (Audio265959.this.titleBlinker != null) {
                Audio265959.this.titleBlinker.start();
              }
              break;
            default:
              break;
          }
          // Every state change rebinds all rows, so the list reflects the new playback state.
          RecyclerView.Adapter adapter = Audio265959.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else if("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
          if(Audio265959.this.seekBar != null) {
            // The position uses the same units as the seek bar maximum, which updateSeekBar sets
            // from getDuration, and TimeFormatter turns it into the label text.
            int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
            Audio265959.this.seekBar.setProgress(position);
            Audio265959.this.setCurrentTime(TimeFormatter.format(position));
          }

        } else if("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
          // Empty or missing text becomes the no_track string. Non-empty text is blanked while the
          // service is stopped and the title is not already no_track, which matches the Stopped
          // branch above.
          if(nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = Audio265959.this.getString(R.string.no_track);
          } else if(Audio265959.this.audioService != null && Audio265959.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio265959.this.statusText != null && !Audio265959.this.statusText.equals(Audio265959.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }

          Audio265959.this.setTrackTitle(nowPlaying);
        } else if(!"com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
          if("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
              Audio265959.this.setTrackTitle(errorMessage);
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Turns playlist manager broadcasts into UI and service updates. LOADED and EXPANDED both adopt
   * the manager's current playlist with the stored modes. NOT_LOADED falls back to an expand.
   * ERROR with ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // 1 lets the new playlist be handed straight to the service. The check runs before
      // this.playlist is replaced, so it compares the service's playlist with the old one. It
      // becomes 0 when there is no service, or when the service holds a playlist that is not the
      // same as ours, and the explicit setPlaylist below is then skipped.
      byte attachToService = 1;
      String action = intent.getAction();
      if("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if(Audio265959.this.audioService == null || Audio265959.this.audioService.getPlaylist() != null && !Audio265959.this.audioService.getPlaylist().isSamePlaylist(Audio265959.this.playlist)) {
          attachToService = 0;
        }
        // Modes are read from preferences and copied onto the loaded playlist, so the user's saved
        // shuffle and repeat choice wins over whatever the loaded playlist carries.
        Playlist.RepeatMode repeatMode = Audio265959.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio265959.this.getShuffleMode();
        Playlist loadedPlaylist = Audio265959_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          Audio265959.this.playlist = loadedPlaylist;
          Audio265959.this.playlist.repeatMode = repeatMode;
          Audio265959.this.playlist.shuffleMode = shuffleMode;
          // this.playlist already points at the loaded list here, so syncPlaylistWithService
          // compares the service's playlist with the new one.
          syncPlaylistWithService(Audio265959.this, Audio265959.this.playlist);
          Audio265959.this.setupList();
          Audio265959.this.updateShuffleIndicator(Audio265959.this.getShuffleMode());
          Audio265959.this.updateRepeatIndicator(Audio265959.this.getRepeatMode());
          // The LOADED branch saves straight away. The EXPANDED branch does not, because
          // expandPlaylist asks the manager to save after expanding.
          Audio265959.this.savePlaylist();
          if(attachToService != 0) {
            Audio265959.this.audioService.setPlaylist(Audio265959.this.playlist);
            Audio265959.this.audioService.startIndex = 0;
          }
          Audio265959.this.updateSeekBar();
          // Restarts the current-time blink when the service is already paused on this playlist.
          if(Audio265959.this.audioService != null && Audio265959.this.isPlayingCurrentPlaylist() && Audio265959.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (Audio265959.this.titleBlinker != null) {
              Audio265959.this.titleBlinker.start();
            }
          }
        }

      } else if("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio265959.this.expandPlaylist();
      } else if("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(Audio265959.this.audioService == null || Audio265959.this.audioService.getPlaylist() != null && !Audio265959.this.audioService.getPlaylist().isSamePlaylist(Audio265959.this.playlist)) {
          attachToService = 0;
        }
        Playlist.RepeatMode repeatMode = Audio265959.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio265959.this.getShuffleMode();
        Playlist expandedPlaylist = Audio265959_PlaylistManager.getCurrentPlaylist();
        if(expandedPlaylist != null) {
          Audio265959.this.playlist = expandedPlaylist;
          Audio265959.this.playlist.repeatMode = repeatMode;
          Audio265959.this.playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(Audio265959.this, Audio265959.this.playlist);
          Audio265959.this.setupList();
          Audio265959.this.updateShuffleIndicator(Audio265959.this.getShuffleMode());
          Audio265959.this.updateRepeatIndicator(Audio265959.this.getRepeatMode());
          if(attachToService != 0) {
            Audio265959.this.audioService.setPlaylist(Audio265959.this.playlist);
            Audio265959.this.audioService.startIndex = 0;
          }
        }
        // The spinner stops after an expand whether or not a playlist came back.
        Audio265959.this.stopRefreshSpinner();
      } else if(!"com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
        if(statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              Audio265959.this.stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }

    }
  }

  // Brings the cache states of the playlist items in line with the player and the files on disk.
  final class CacheSyncTask
    extends AsyncTask<Object, Integer, Object>
  {
    /**
     * Must be assigned before execute, because doInBackground dereferences it on every path. The
     * task reads the activity's playlist and services from the background thread.
     */
    Audio265959 activity;

    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean changed;
      // Without a playlist or a bound cache service nothing is checked, and the result is false,
      // so onPostExecute leaves the list alone.
      if (this.activity.playlist != null && this.activity.cacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isDownloadCheckEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          // When the service is playing another playlist, currentItem is AudioItem.empty() instead
          // of the service's item, and the current-track updates below are skipped.
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each item, so cancelling the task in onStop ends the
          // scan early. changed becomes true whenever a cache entry is modified.
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.url;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (this.activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // An entry marked downloaded is reset unless the download check is enabled and the
                // file exists. With the check disabled every downloaded flag is cleared; with it
                // enabled and the file on disk the flag stays.
                if (cacheItem.downloaded && !(cacheEnabled && Audio265959.isCacheFileExisting(this.activity, uri)))
                {
                  this.activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, QUEUED entries start downloading unless the item is live
                // or not downloadable. Otherwise a PLAYING or STREAMING entry that is not the
                // service's current track is set to STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    this.activity.cacheService.download(item.url, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while the service plays, and PAUSED
              // while it is paused. A stopped service leaves its state as it was.
              if (samePlaylist && isCurrent) {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // With no service, only the downloaded flags are checked against the files on disk;
          // playback states are not touched.
          int count = this.activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.url;
              if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(cacheEnabled && Audio265959.isCacheFileExisting(this.activity, uri)))
              {
                this.activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        changed = false;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Runs on the main thread. The list is redrawn only when the scan changed something and was
      // not cancelled.
      if (!isCancelled() && changed && this.activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * "Audio".toLowerCase() plus "_event" gives "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Formats the share and now-playing text. Title "Song" with artist "A" and year "1999" gives
   * "Song (A, 1999)", followed by a space and the URI when the item has a shareable URI. With no
   * title the URI alone is used, without the details. A non-empty result is wrapped in the listening_to
   * string; otherwise it is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if(item != null) {
      text = item.title;
      // Untitled items fall back to the URL, and an item with neither title nor URL yields an
      // empty string.
      if(text == null || text.length() <= 0) {
        text = item.url;
        if(text != null && text.length() > 0) {
          text = item.url;
        } else {
          text = "";
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist;
        if(artist != null && artist.length() > 0) {
          hasArtist = true;
        } else {
          hasArtist = false;
        }

        boolean hasAlbum;
        if(album != null && album.length() > 0) {
          hasAlbum = true;
        } else {
          hasAlbum = false;
        }

        boolean hasYear;
        if(year != null && year.length() > 0) {
          hasYear = true;
        } else {
          hasYear = false;
        }

        // Present fields are joined with ", " in the order artist, album, year. Artist "A" and
        // year "1999" give "Song (A, 1999)", album "B" alone gives "Song (B)", and a title with
        // none of the three is left bare.
        if(hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if(hasArtist) {
            details = details + artist;
            if(hasAlbum) {
              details = details + ", " + album;
            }

            if(hasYear) {
              details = details + ", " + year;
            }
          } else if(hasAlbum) {
            details = details + album;
            if(hasYear) {
              details = details + ", " + year;
            }
          } else if(hasYear) {
            details = details + year;
          }

          text = details + ")";
        }

        // The URL is appended only on the titled path, because the untitled path already uses the
        // URL as the whole text.
        if(item.showsUrl()) {
          if(text.length() > 0) {
            text = text + " ";
          }

          text = text + item.url;
        }
      }
    }

    return (text.length() > 0) ? this.getString(R.string.listening_to, new Object[]{text}) : "";
  }

  /**
   * True only when a service is bound, a playlist is loaded and the service's playlist
   * isSamePlaylist with it. The receivers, buttons and seek bar use it as their gate.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean playing = false;
    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
      playing = true;
    }

    return playing;
  }

  /**
   * Below API 23 this returns true without asking. From API 23 on, Settings.System.canWrite
   * reports whether the user has granted the setting on the system screen.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if(Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. If no TelephonyManager is available the
   * device counts as having a phone. Callers use the result to hide or refuse the ringtone option.
   */
  private boolean hasCellularNetwork() {
    boolean hasPhone = true;
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    if(telephonyManager != null) {
      if(telephonyManager.getPhoneType() == 0) {
        hasPhone = false;
      }
    }

    return hasPhone;
  }

  /**
   * Asks the manager service to read the saved JSON playlist, passing a maximum age in
   * milliseconds. Callers pass 86400000 (24 hours), or 0 when track info is being restored. The
   * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.action.LOAD", (Uri)null, this, Audio265959_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265959_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Expanding the refresh item's action view shows the progress. If the menu has not been built
   * yet, the request is recorded so onCreateOptionsMenu can start it.
   */
  private void startRefreshSpinner() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Clears any pending request as well, so a later menu rebuild does not restart the spinner.
   */
  void stopRefreshSpinner() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressWhenReady = false;
  }

  /**
   * Hands newPlaylist to the service, carrying over the current track and playback state when the
   * service already plays that playlist. When the service's playlist matches neither
   * activity.playlist nor newPlaylist, it returns without touching the service. With no service
   * playlist at all, the new one is installed as is.
   */
  private static void syncPlaylistWithService(Audio265959 activity, Playlist newPlaylist) {
    if(activity.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.prepare();
        if(!servicePlaylist.matches((Object)activity.playlist)) {
          if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's index is kept while it still points at the service's current item.
          // Otherwise that item is looked up in the new list, first by object and then by URL; a
          // track that moved from 3 to 5 in a reloaded list ends up at 5. The index is applied
          // only when it is valid in the new list.
          int index = servicePlaylist.getCurrentIndex();
          if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
            AudioItem currentItem = activity.audioService.getCurrentItem();
            if(currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }

          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes over the service's playback state, so rows and saved state reflect
        // it.
        newPlaylist.playbackState = activity.audioService.getPlaybackState();
      }

      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.startIndex = 0;
    }
  }

  /**
   * Builds a placeholder playlist with the current modes and no resource contents, and publishes
   * it as the manager's current playlist. It then asks the manager service to fill it from the
   * four resource arrays and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED
   * or ERROR, and the spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio265959_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio265959/playlist_748421_540217_265959";
    expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.className = this.getClass().getName();
    Playlist expandedPlaylist = expander.build();
    Audio265959_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265959_track_files);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265959_track_titles);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265959_track_descriptions);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265959_track_types);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265959_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshSpinner();
  }

  /**
   * The first call creates the adapter. Later calls swap the playlist into the existing adapter,
   * so the RecyclerView keeps its adapter instance.
   */
  void setupList() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio265959));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      // Restores the scroll position saved by saveListState under "listIndex"; 0 when nothing was
      // saved.
      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if(this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      // A pending refresh starts track 0 when the service is stopped, or when it is paused on
      // another playlist. The flag is cleared only here and in onServiceConnected, so it waits
      // until both a playlist and a service exist.
      if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          this.playTrack(0);
        }

        this.pendingRefresh = false;
      }
    }

  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio265959_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Reads the mode name from the shared preferences that setShuffleMode writes, defaulting to
   * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
    if(preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if(shuffleMode == null) {
      if(this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Same scheme as getShuffleMode, for the REPEAT_MODE key that setRepeatMode writes, defaulting
   * to OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
    if(preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if(repeatMode == null) {
      if(this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private void saveListState() {
    if(this.layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
      // is stored as 0. The playback state and current index are saved beside it, and commit
      // writes synchronously.
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstVisible == -1) {
        firstVisible = 0;
      }

      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putInt("listIndex", firstVisible);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * Order matters here. The controls are inflated and wired first, so the later color and playlist
   * steps find the views. Saved state is restored before the playlist is requested, because it
   * decides how old a saved playlist may be.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Audio265959_activity_title);
    ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
    if(controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
      controlsStub.setInflatedId(-1);
      View controls = controlsStub.inflate();
      if(controls == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    // The fixed-size hint is safe because the RecyclerView's own size does not depend on how many
    // rows it shows.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean restoringTrackInfo;
    if(savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup in flight or an open info dialog counts as restoring, and then the saved playlist
      // is loaded with maximum age 0 instead of 24 hours.
      restoringTrackInfo = this.trackInfoItem != null || this.showingTrackInfo;

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    this.pendingRefresh = false;
    // When the manager is already loading or expanding, as after a rotation, no new request is
    // made. Only a fresh start recomputes the expandable flags; a restored activity keeps its
    // saved ones. The spinner is restarted only for an expand.
    if(Audio265959_PlaylistManager.isLoadingOrExpanding(this)) {
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio265959_track_types, R.array.Audio265959_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if(Audio265959_PlaylistManager.isExpanding(this)) {
        this.startRefreshSpinner();
      }
    } else {
      // Expandable playlists go through the manager, asynchronously. Others are built at once from
      // the resource arrays and shown without any broadcast.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio265959_track_types, R.array.Audio265959_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265959/playlist_748421_540217_265959";
        expander = expander.withResources(this, R.array.Audio265959_track_files, R.array.Audio265959_track_titles, R.array.Audio265959_track_descriptions, R.array.Audio265959_track_types);
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        this.playlist = expander.build();
        this.setupList();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    this.setVolumeControlStream(3);
    LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adLayout);
    WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if(display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 makes applyColors take the primary color from the toolbar theme.
    this.applyColors(-1);
  }

  /**
   * A color of -1 means no explicit color, and the primary color of the toolbar theme is used if
   * the theme attribute resolves. The inactive color is the theme's secondary color derived from
   * the active one. The controls and time labels take the active color; the shuffle and repeat
   * indicators start inactive, and their update methods re-tint them by mode.
   */
  private void applyColors(int color) {
    if(color == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.activeColor = color;
    }

    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
    }

    ImageView playView = (ImageView)this.findViewById(R.id.play);
    if(playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
    if(pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView)this.findViewById(R.id.track_title);
    if(titleView != null) {
      titleView.setTextColor(this.activeColor);
    }

    TextView currentView = (TextView)this.findViewById(R.id.time_current);
    if(currentView != null) {
      currentView.setTextColor(this.activeColor);
    }

    ImageView prevView = (ImageView)this.findViewById(R.id.prev);
    if(prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView)this.findViewById(R.id.next);
    if(nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalView = (TextView)this.findViewById(R.id.time_total);
    if(totalView != null) {
      totalView.setTextColor(this.activeColor);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    // The list position is saved on every pause, so setupList can scroll back to it after
    // recreation.
    super.onPause();
    this.saveListState();
    this.retainingInstance = false;
  }

  /**
   * Only expandable playlists are refreshed. Manager status EXPANDED triggers a new expand, SAVED
   * triggers a load with a 24-hour maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio265959_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        this.startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Keys match the ones onCreate reads. The dialog's scroll offset is taken from the live view
   * only while the dialog is showing; otherwise the stored offset is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Marks a configuration-change teardown; onPause resets it to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Binds with the START action and player type 0, and BIND_AUTO_CREATE creates the service if it
   * is not running. Receivers are registered only when their field is null, and onStop nulls them,
   * so repeated start and stop cycles never register one twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.serviceBindPending) {
      this.serviceBindPending = true;
      Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", (Uri)null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
      this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    if(this.audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }

    // Syncs the seek bar, buttons and title with whatever service reference is held now; the
    // connection callback repeats this once binding completes.
    this.updateSeekBar();
  }

  /**
   * Order matters here. The playlist is saved unless the manager is busy writing it, the
   * background cache scan is cancelled, the binding is released, every receiver is unregistered,
   * and finally cached view references are dropped so the next lookups find fresh views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Audio265959_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // A pending bind is unbound too, because bindService has already registered the connection.
    if(this.serviceBound || this.serviceBindPending) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindPending = false;
    }

    if(this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshSpinner();
  }

  /**
   * Cancels a running track info lookup so its callback does not post dialogs to a destroyed
   * activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;
  }

  /**
   * A swatch of -1 means no swatch color, so the control background keeps its color. The text
   * color is passed on to applyColors, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if(swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
      if(controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyColors(textColor);
  }

  /**
   * Coming back from the write-settings screen, the pending ringtone request is retried if the
   * setting is now granted, and dropped otherwise.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == REQUEST_WRITE_SETTINGS) {
      if(this.canWriteSettings()) {
        if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
          this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
        }
      } else {
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A grant result of 0 is PERMISSION_GRANTED. Request codes 1, 2 and 3 map to types 1, 2 and 4,
   * the RingtoneManager ringtone, notification and alarm types. setAsRingtone reads
   * pendingTrackIndex before the pair is cleared below, which happens after every result, denial
   * included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case REQUEST_RINGTONE_PERMISSION:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingTrackIndex, 1);
        }
        break;
      case REQUEST_NOTIFICATION_PERMISSION:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingTrackIndex, 2);
        }
        break;
      case REQUEST_ALARM_PERMISSION:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingPermissionType = -1;
    this.pendingTrackIndex = -1;

  }

  /**
   * Records the request, then asks for confirmation. OK (which -1, BUTTON_POSITIVE) opens the
   * system write-settings screen for this package with request code 50. Cancel (-2,
   * BUTTON_NEGATIVE), any other button, or backing out clears the pending pair.
   */
  private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
    this.pendingPermissionType = permissionType;
    this.pendingTrackIndex = trackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case -2:
            Audio265959.this.pendingPermissionType = -1;
            Audio265959.this.pendingTrackIndex = -1;
            break;
          case -1: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
            Audio265959.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          }
          default:
            Audio265959.this.pendingPermissionType = -1;
            Audio265959.this.pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio265959.this.pendingPermissionType = -1;
        Audio265959.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The menu group id selects the action, and the item id is the playlist position that
   * onCreateItemContextMenu put there. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 and 12
   * download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17
   * stops, 18 rewinds and 19 deletes the cached file. An item id of -1 goes straight to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = false;
    int itemId = menuItem.getItemId();
    if(itemId != -1) {
      // Each sound group needs its permission flag. With write-settings access it goes to the
      // storage permission check; without it, the user is first sent to the write-settings screen.
      switch (menuItem.getGroupId()) {
        case 1:
          if (this.ringtoneAllowed) {
            if (this.canWriteSettings()) {
              this.setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, itemId);
            } else {
              this.requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
            }
          }
          break;
        case 2:
          if (this.notificationAllowed) {
            if (this.canWriteSettings()) {
              this.setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
            } else {
              this.requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
            }
          }
          break;
        case 3:
          if (this.alarmAllowed) {
            if (this.canWriteSettings()) {
              this.setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, itemId);
            } else {
              this.requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
            }
          }
          break;
        case 4:
          if (this.shareAllowed) {
            Intent shareIntent = null;
            if (this.playlist != null) {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null) {
                String shareText = this.buildNowPlayingText(item);
                if (shareText.length() == 0) {
                  // An item with neither title nor URL gets the default share text, wrapped in the
                  // same listening_to phrase.
                  shareText = this.getString(R.string.listening_to, new Object[]{ShareTextHelper.getDefaultText(this, this.shareSourceId)});
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }

            if (shareIntent != null) {
              this.startActivity(shareIntent);
            }
          }
          break;
        // Only records the item and opens the progress dialog; the lookup itself starts in
        // onPrepareDialog.
        case 6: {
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              item.source.isLive();
              this.trackInfoItem = item;
              this.showDialog(DIALOG_GET_TRACK_INFO);
            }
          }
          break;
        }
        case 11: {
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            // Live and non-downloadable items are skipped. Without a bound cache service, the
            // download goes to AudioCacheService as a DOWNLOAD intent carrying the URL and the
            // autoplay flag.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
              if (this.cacheService != null) {
                this.cacheService.download(item.url, false, true);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                this.startService(downloadIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: {
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
              if (this.cacheService != null) {
                this.cacheService.download(item.url, false, false);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
              }
            }
          }
          break;
        }
        case 13: {
          if (this.playlist != null && this.cacheService != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
              this.cacheService.cancelDownload(item.url);
          }
          break;
        }
        case 14:
          this.playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          this.playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop act only on the row that is the service's current track in this
          // playlist; other rows are ignored.
          if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(pauseIntent);
          }
          break;
        case 17:
          if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(stopIntent);
          }
          break;
        // For the current track, the service seeks to 0 and the cached resume position is reset.
        // For any other row only the cached position is reset, which needs the cache service. The
        // list is redrawn only when something was reset.
        case 18:
          if (this.audioService != null && this.playlist != null) {
            boolean refreshList;
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if (this.cacheService != null) {
                this.cacheService.setPosition(this.playlist.getUrl(itemId), 0);
              }
              refreshList = true;
            } else if (this.cacheService != null) {
              this.cacheService.setPosition(this.playlist.getUrl(itemId), 0);
              refreshList = true;
            } else {
              refreshList = false;
            }
            if (refreshList) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: {
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              if (this.cacheService != null) {
                this.cacheService.deleteCache(item.url);
              } else {
                Intent deleteIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                this.startService(deleteIntent);
              }
            }
          }
          break;
        }
        // Unknown groups return the superclass result at once, without setting handled.
        default:
          return super.onContextItemSelected(menuItem);
      }
      handled = true;
    }

    if (!handled) {
      handled = super.onContextItemSelected(menuItem);
    }

    return handled;
  }

  /**
   * Managed dialogs are created once per id and reused until removeDialog. The lookup flow removes
   * DIALOG_GET_TRACK_INFO each time, so it is recreated and prepared afresh. OK or cancel on the
   * info dialog clears showingTrackInfo, so it is not restored after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_GET_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running lookup and forgets the item. With no
        // task running, a cancel only dismisses the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs before every showing. For the info dialog, each of the artist, album, year, listener and
   * description sections (heading, divider and text) is shown only when its field is non-empty,
   * and the title falls back to track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == DIALOG_TRACK_INFO) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleText != null) {
          if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(this.getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if(artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if(artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if(albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if(albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if(albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if(albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if(yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if(yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if(yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if(yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if(shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if(shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if(descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // The scroll is posted so it runs after layout has measured the new description. It
              // uses the offset restored from instance state, or 0 after a fresh lookup.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if(descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == DIALOG_GET_TRACK_INFO) {
      // Preparing the progress dialog starts the lookup for the recorded item. Live streams query
      // stream metadata, unless the URL failed last time, in which case empty info is shown at
      // once. Other items read tags from a bundled asset or from the remote URL.
      final AudioItem item = this.trackInfoItem;
      if(item != null) {
        if(item.source.isLive()) {
          if (this.isNewHtml(item.url)) {
            this.trackInfoItem = item;
            TaskCallback<TrackInfo2> shoutcastListener = new TaskCallback<TrackInfo2>() {
              @Override
              public void onTaskComplete(TrackInfo2 info) {
                // A null or empty result records this URL as failed, so the next request for it
                // skips the fetch.
                if (info == null || info == TrackInfo2.empty()) {
                  lastBad7Html = item.url;
                }
                showTrackInfo(item, info);
              }
            };
            MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.url});
          } else {
            this.showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          this.trackInfoItem = item;
          TaskCallback<AudioItem> infoListener = new TaskCallback<AudioItem>() {
            @Override
            public void onTaskComplete(AudioItem tags) {
              // A failed lookup gives null: no tags.
              final String title = tags == null ? null : tags.title;
              final String artist = tags == null ? null : tags.artist;
              final String album = tags == null ? null : tags.album;
              final String year = tags == null ? null : tags.year;
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // An empty or missing tag title falls back to the playlist item's title.
                    // Artist, album and year are shown only when the tags supplied them.
                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    // Tag lookups have no listener data, so that section is hidden.
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };
          if(item.isAsset()) {
            AssetTrackInfoTask mp3Task = new AssetTrackInfoTask(infoListener);
            this.trackInfoTask = mp3Task;
            try {
              String uri = item.url;
              String folder = (this.playlist != null) ? this.playlist.folder : null;
              // A non-empty playlist folder is prefixed: folder "music" and URL "a.mp3" give
              // "music/a.mp3". A null or empty folder leaves the URL as the asset path.
              String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              mp3Task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if(this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    Toast.makeText(Audio265959.this, R.string.track_information_not_available, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.url});
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(Audio265959.this, R.string.track_information_not_available, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(this.shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar.
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed starts here, now that the item is available.
    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.startProgressWhenReady) {
        this.startRefreshSpinner();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * The repeat items count as handled only when a playlist exists. The shuffle items never set
   * handled, so the superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch(item.getItemId()) {
      case R.id.repeat_mode_single:
        if(this.playlist != null) {
          handled = true;
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if(this.playlist != null) {
          handled = true;
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.repeat_mode_off:
        if(this.playlist != null) {
          handled = true;
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Always just shows the no_current_track notice.
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.share:
        handled = true;
        // Share text comes from the service's current title, when it is real and not the no_track
        // placeholder, plus the item URL when the item allows it. Without a service track, the
        // playlist's current item goes through buildNowPlayingText. An empty result falls back to
        // the default text.
        String shareText = "";
        if(this.audioService != null && this.audioService.hasTrack()) {
          String nowPlaying = this.audioService.getTrackTitle();
          if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.showsUrl()) {
            if(shareText.length() > 0) {
              shareText = shareText + " ";
            }

            shareText = shareText + currentItem.url;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }

        if(shareText.length() == 0) {
          shareText = this.getString(R.string.listening_to, new Object[]{ShareTextHelper.getDefaultText(this, this.shareSourceId)});
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(shareIntent);
        break;
      // The list position is saved first, so setupList restores it once the expanded playlist
      // arrives.
      case R.id.refresh:
        handled = true;
        this.saveListState();
        this.expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        handled = true;
        if(this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        break;
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Runs each time the menu opens, checking the shuffle and repeat entries that match the stored
   * modes. An unexpected repeat mode checks OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if(shuffleMenu != null) {
        int shuffleId;
        if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleId = R.id.shuffle_mode_off;
        } else {
          shuffleId = R.id.shuffle_mode_on;
        }

        MenuItem checkedItem = shuffleMenu.findItem(shuffleId);
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if(repeatMenu != null) {

        int repeatId;
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
          default:
            repeatId = R.id.repeat_mode_off;
            break;
        }

        MenuItem checkedItem = repeatMenu.findItem(repeatId);
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play hands this playlist to the service and plays its current
   * index. Prev and next send service actions only while the service plays this playlist;
   * otherwise they just move this playlist's current index and redraw the rows, without starting
   * playback.
   */
  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist the index sent is 0; otherwise it is whatever getCurrentIndex
          // returns.
          int trackIndex = 0;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
          this.startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (this.isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(prevIntent);
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (this.isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(nextIntent);
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
        // new mode.
        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // for each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
   * service is on this playlist, so playback elsewhere still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = false;
    if(playing && this.isPlayingCurrentPlaylist()) {
      showPause = true;
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Moves the playlist's current index even when nothing can be played. A play intent is sent only
   * when the adapter returns an item and a service is known.
   */
  private void playTrack(int trackIndex) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if(adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }

    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
      playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
      this.startService(playIntent);
      // Dropping the title view makes the next updateSeekBar set the title from the service again.
      this.trackTitleView = null;
      // When not bound yet, the play intent is also used to bind; onServiceConnected then updates
      // the seek bar. Otherwise the bar is refreshed now.
      if(!this.serviceBound) {
        this.serviceBindPending = true;
        this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
      } else {
        this.updateSeekBar();
      }
    }

  }

  /**
   * Looks the seek bar up on every call. The bar is enabled only while the service plays this
   * playlist, and its maximum is the track duration.
   */
  private void updateSeekBar() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        // Position and duration of -1 mean not known and show as 0:00. While playing,
        // progressUpdater is scheduled one second out and keeps itself going from there.
        if(this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if(this.trackTitleView == null) {
            this.setTrackTitle(this.audioService.getTrackTitle());
          }

          int position = this.audioService.getPosition();
          if(position != -1) {
            this.seekBar.setProgress(position);
            this.setCurrentTime(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }

          int duration = this.audioService.getDuration();
          if(duration != -1) {
            this.setTotalTime(TimeFormatter.format(duration));
          } else {
            this.setTotalTime("0:00");
          }

          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // A user drag seeks the service only when it is playing this playlist; the time label
        // follows the thumb either way. Changes made in code, with fromUser false, are ignored.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if(fromUser && Audio265959.this.audioService != null) {
              if(Audio265959.this.isPlayingCurrentPlaylist()) {
                Audio265959.this.audioService.seekTo(progress);
              }

              Audio265959.this.setCurrentTime(TimeFormatter.format(progress));
            }

          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }

  }

  /**
   * The time labels and title view are found lazily and cached. onStop drops only the title and
   * seek bar references.
   */
  private void setTotalTime(String text) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }

  }

  private void setCurrentTime(String text) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }

  }

  /**
   * statusText is stored even when the view is missing, so onSaveInstanceState and the title
   * comparisons still see the latest text.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }

  }

  /**
   * Updates the bar and the time label, then reposts itself one second later while the service is
   * playing. The chain ends once playback stops, or when the service or seek bar reference is
   * null.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(audioService != null) {
        if(seekBar != null) {
          int position = audioService.getPosition();
          if(position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }

    }
  };

  /**
   * The playlist is published as the manager's current playlist before the SAVE intent is sent, so
   * the manager has the list to write to the JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.action.SAVE", (Uri)null, this, Audio265959_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265959_playlist.json");
    Audio265959_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is a ServiceBinder, and the service instance is taken from its
      // serviceReference. serviceBindPending is not cleared here; onStop clears both flags.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if(titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // If the service holds the same playlist, the activity adopts the service's object, so both
      // share one index and state. If the service has no or an empty playlist, it gets ours. A
      // different non-empty service playlist is left alone.
      if(playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          if(playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A refresh that waited for the service starts track 0 now.
        if(pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * When connected, the cache service switches to this screen's own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      cacheService.switchCache("Audio265959_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * SHUFFLE only re-tints with the active color. Every other mode restores the plain shuffle icon
   * and the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon, with the
   * active and inactive tint respectively.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeatView != null) {
      switch (repeatMode) {
        case ALL_TRACKS:
          repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The filter set last, activeColor in SRC_IN mode, is the one in effect for ALL_TRACKS.
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          return;
        case ONE_TRACK:
          repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          return;
        case OFF:
          repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Sets the mode on this playlist and, when shuffling, reshuffles it. Then the mode goes to the
   * service's playlist, the indicator and the PLAYLIST_MODE preference. A toast is shown only for
   * a non-empty message; the menu passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's playlist is reshuffled too, unless hasSameTracks reports it matches this
        // playlist, which was just shuffled above.
        boolean needsShuffle = this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist);
        if(needsShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    this.updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toastView == null) {
        this.toastView = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toastView != null) {
        this.toastView.setText(message);
        this.toastView.show();
      }
    }

  }

  /**
   * Applies the mode to the service, this playlist, the indicator and the REPEAT_MODE preference,
   * which getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    this.updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * OK and Cancel share one click listener, which tells them apart by which: -1 is positive, -2
   * negative. Backing out goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Only 1, 2 and 4 (ringtone, notification, alarm) are valid. Any other value throws
   * IllegalArgumentException, so callers must map request codes first.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName;
    switch(ringtoneType) {
      case 1:
        typeName = this.getString(R.string.ringtone);
        break;
      case 2:
        typeName = this.getString(R.string.notification_sound);
        break;
      case 4:
        typeName = this.getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return typeName;
  }

  /**
   * Checks in order: external storage must be "mounted" (Environment.MEDIA_MOUNTED), a playlist
   * must exist, the index must be valid, and the item must not be live. A ringtone (type 1) also
   * needs a phone. Only then does SetRingtoneService receive the item, folder and type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if("mounted".equals(Environment.getExternalStorageState())) {
      if(this.playlist != null) {
        AudioItem item;
        if(this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }

        if(item != null) {
          // Live streams are refused for every sound type. A device without a phone refuses only
          // the ringtone type.
          if(item.source.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
          } else if(!this.hasCellularNetwork() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The pending pair is recorded first, so the asynchronous paths (rationale dialog, permission
   * prompt) can finish the request later. A check result of 0 is PERMISSION_GRANTED.
   */
  private void setRingtoneWithPermission(int permissionType, int trackIndex) {
    this.pendingPermissionType = permissionType;
    this.pendingTrackIndex = trackIndex;
    if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case -2:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              case -1:
                ActivityCompat.requestPermissions(Audio265959.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                break;
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // The permission type doubles as the request code, so onRequestPermissionsResult can map
        // it back to a ringtone type.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
      }
    } else {
      // Permission is already granted: request codes 1, 2 and 3 become ringtone types 1, 2 and 4,
      // and the pending pair is cleared at once.
      switch (permissionType) {
        case REQUEST_RINGTONE_PERMISSION:
          setAsRingtone(trackIndex, 1);
          break;
        case REQUEST_NOTIFICATION_PERMISSION:
          setAsRingtone(trackIndex, 2);
          break;
        case REQUEST_ALARM_PERMISSION:
          setAsRingtone(trackIndex, 4);
          break;
        default:
          break;
      }
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Every entry uses the row position as its item id, and its group id matches the switch in
   * onContextItemSelected. An invalid position leaves the menu empty. The info entry needs a
   * non-null item.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone, the same rule setAsRingtone enforces.
      if(this.ringtoneAllowed && this.hasCellularNetwork()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if(position >= 0) {
      this.playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
    }

  }

  /**
   * False without a bound cache service or with a null or empty URI; otherwise it checks for the
   * file at the path the cache service gives for that URI.
   */
  private static boolean isCacheFileExisting(Audio265959 activity, String uri)
  {
    return activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
  }

  /**
   * Fills the info dialog fields for a live stream. The check compares with the TrackInfo2.empty()
   * instance by reference. Artist, album and year are always cleared, and the description comes
   * from the item.
   */
  static void updateTrackInfoFields(Audio265959 activity, AudioItem item, TrackInfo2 info)
  {
    if (info != null && info != TrackInfo2.empty())
    {
      // With a song title, the dialog title becomes the item title, two line separators, then the
      // song: "Station", separator, separator, "Song". The listener block lists current and unique
      // listeners, peak, maximum and bitrate, one per line.
      String separator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        activity.trackInfoTitle = (item.title + separator + separator + info.getSongTitle());
      } else {
        activity.trackInfoTitle = item.title;
      }
      activity.trackInfoShoutcast = (activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + separator + activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + separator + activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + separator + activity.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));
      // A non-zero online value puts the online status line first; zero puts the offline line
      // first.
      if (info.online != 0) {
        activity.trackInfoShoutcast = (activity.getString(R.string.metadata_status_online) + separator + activity.trackInfoShoutcast);
      } else {
        activity.trackInfoShoutcast = (activity.getString(R.string.metadata_status_offline) + separator + activity.trackInfoShoutcast);
      }
    }
    else
    {
      activity.trackInfoTitle = item.title;
      activity.trackInfoShoutcast = "";
    }
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.description;
  }

  /** The track info dialog is about to show: it opens scrolled to the top. */
  static void markInfoDialogShowing(Audio265959 owner)
  {
    owner.trackInfoScrollY = 0;
  }

  /**
   * False for a null URL, or for the URL that last gave no metadata; true otherwise.
   */
  private boolean isNewHtml(String url)
  {
    if ((url == null) || (url.equals(lastBad7Html))) {
      return false;
    }
    return true;
  }

  /**
   * Task and item are cleared on the calling thread right away. The dialog swap is posted to the
   * handler's thread, and the info dialog opens at the top with the new fields.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_GET_TRACK_INFO);
          updateTrackInfoFields(Audio265959.this, item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.url);
        }
      });
    }
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
