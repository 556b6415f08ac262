/*
 * Runs one screen of an Android audio player: a RecyclerView list of playlist tracks above a strip
 * of play, pause, previous, next, shuffle and repeat controls. The screen binds to AudioService
 * and sends it user commands as started-service intents, and it follows the service's state
 * through broadcasts that AudioServiceReceiver handles. The playlist is either built straight from
 * resource arrays or loaded, expanded and saved by Audio265956_PlaylistManager, whose outcome
 * arrives in PlaylistManagerReceiver and replaces the shared playlist field. Context-menu rows can
 * open a track info dialog, share a track or set it as a ringtone, notification or alarm sound,
 * and the sound actions first pass through permission prompts. Shuffle and repeat modes are stored
 * in shared preferences and read back whenever an indicator or menu is refreshed.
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
import android.support.v4.content.ContextCompat;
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

public class Audio265956 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstRun = true;
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable queries it with
   * "material".
   */
  private static MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();
  private int controlsBackgroundColor;
  private String statusText;
  /**
   * Null until audioServiceConnection connects and again after onDestroy, so nearly every use
   * below checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared only by cacheServiceConnection.
   */
  private boolean cacheServiceBound;
  /**
   * Null while the cache service is not connected; several context actions then fall back to
   * starting AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private Audio265956.CacheStateTask cacheStateTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, read from the live view in onSaveInstanceState and
   * reapplied by onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings hold the text that dialog 2 shows; they are written by setTrackInfo and
   * survive re-creation through the instance state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched while progress dialog 3 is up; saved under
   * "GettingTrackInfo" so a re-created screen restarts the fetch.
   */
  AudioItem trackInfoItem;
  /**
   * Running info task; it is cancelled when dialog 3 is cancelled or the activity is destroyed,
   * and cleared once its result is shown.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL of a live stream that returned no metadata; shouldFetchMetadata refuses that URL, so the
   * next request shows empty info without fetching.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist must go through the playlist manager instead of being built directly;
   * it decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistIsExpandable;
  /**
   * onCreate always resets this to false; when true, the service connection or updatePlaylistView
   * starts track 0 and then clears it.
   */
  private boolean startPlaybackOnLoad;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu entry, whose action view is expanded as a progress indicator while the
   * playlist expands.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before onCreateOptionsMenu has produced refreshMenuItem; the
   * menu callback then starts it.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry; saved and restored with the
   * instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Current playlist; after the service connects it may be the very object the service holds, so
   * changes to modes or the current index show up on both sides.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoadTask cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to ShareTextHelper.getDefaultText when a share has no track text; it is -1 here.
   */
  int activityIndex = -1;
  /**
   * Request code of a ringtone-type action waiting on permission (1, 2 or 3), with -1 meaning
   * none; pendingTrackIndex holds the playlist row it applies to.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences each time the screen starts.
   */
  private PlayerType downloadMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Starting colors only; applyControlsColor, called at the end of onCreate, replaces both.
   */
  private int controlsColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * serviceBound means connected and serviceBinding means a bind was requested; onStart binds only
   * when both are false, and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate the context-menu entries and their handlers; with the values here only track
   * info and share are offered, plus whatever the share flags allow.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Blink phase: each tick shows the time label when true, hides it when false, then flips the
   * flag.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on its thread; the task callbacks post dialog work through it.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * On connection, this screen and the service settle on one playlist: the service's copy is
   * adopted when both describe the same playlist, and the screen's own is handed over when the
   * service has none.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Unwraps the service instance carried by the binder, which works only when the service runs
      // in this process.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      // A service that is already paused makes the current-time label blink as soon as the screen
      // attaches.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Taking the service's instance means later mode changes and index moves in either place
          // act on one shared object.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            // startIndex 0 and auto play off make the service wait for an explicit play command
            // instead of starting by itself.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // An empty or missing service playlist is replaced by this screen's playlist, again
          // without starting playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A playback request that waited for the service is run now and consumed.
        if (startPlaybackOnLoad)
        {
          playTrack(0);
          startPlaybackOnLoad = false;
        }
      }
      // Indicators are redrawn after the bind because getRepeatMode and getPlaylistMode can fall
      // back to the service's modes.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Binds the cache service and, once connected, loads its state from "Audio265956_cache.dat".
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.loadCache("Audio265956_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The cache listener depends on the connection, so it is dropped together with it.
      cacheListener = null;
    }
  };

  // Toggles the current time label while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Starting with blinkVisible false, the first tick hides the label, the second shows it,
        // and so on; stopBlinking restores visibility when blinking ends.
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and time label once and reposts itself after 1000 ms while the service
   * reports playing, so the loop ends by itself after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 means the service has none to give, and the label then reads 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(Audio265956.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text as the title plus whatever artist, album and year exist, then the public
   * uri. For example, "Song", artist "A" and year "1999" give "Song (A, 1999)". With no title only
   * the uri is used, and with neither the text is empty. A non-empty text is wrapped in the listening_to
   * string.
   */
  private String getShareText(AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if (text != null && text.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String s = text + " (";
          if (hasArtist)
          {
            s = s + artist;
            if (hasAlbum)
            {
              s = s + ", " + album;
            }
            if (hasYear)
            {
              s = s + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            s = s + album;
            if (hasYear)
            {
              s = s + ", " + year;
            }
          }
          else if (hasYear)
          {
            s = s + year;
          }
          text = s + ")";
        }
        // With showsUrl true the URL follows after a space, for example "Song (A, 1999)" and url
        // "u" give "Song (A, 1999) u".
        if (item.showsUrl())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + item.url;
        }
      }
      else
      {
        String uri = item.url;
        if (uri != null && uri.length() > 0)
        {
          text = item.url;
        }
        else
        {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Either asks for WRITE_EXTERNAL_STORAGE, with a rationale dialog first when the platform
   * advises one, or, when it is already granted, runs the ringtone action at once; request codes
   * 1, 2 and 3 become sound types 1, 2 and 4. A granted request comes back through
   * onRequestPermissionsResult, which reads the pending fields stored here.
   */
  private void requestStoragePermission(int requestCode, int trackIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is still
    // missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only the positive
              // button goes on to the system prompt, and every other outcome drops the pending
              // action.
              switch (which)
              {
                case -2:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
                case -1:
                  // The stored request code is reused, so the result arrives in
                  // onRequestPermissionsResult under the same case.
                  ActivityCompat.requestPermissions(Audio265956.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
                  break;
                default:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Example: request code 3 becomes setAsRingtone(trackIndex, 4), the alarm sound.
      switch (requestCode)
      {
        case 1:
          setAsRingtone(trackIndex, 1);
          break;
        case 2:
          setAsRingtone(trackIndex, 2);
          break;
        case 3:
          setAsRingtone(trackIndex, 4);
          break;
        default:
          break;
      }
      // The action already ran synchronously, so nothing stays pending.
      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load "Audio265956_playlist.json" if its copy is no older
   * than maxAgeMillis; PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
   * leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.action.LOAD", null,
      this, Audio265956_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265956_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Null metadata, or the TrackInfo2.empty() instance compared by reference, yields only the
   * item title and description.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 metadata)
  {
    if (metadata != null && metadata != TrackInfo2.empty())
    {
      String separator = System.getProperty("line.separator");
      // A known song title goes under the item title after one blank line, for example "Radio",
      // separator, separator, "Song".
      if (metadata.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }
      // Five lines of station figures joined by the platform line separator: online or offline
      // status, current and unique listeners, peak, maximum and bitrate.
      trackInfoShoutcast = new StringBuilder()
        .append(metadata.online != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline))
        .append(separator)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(metadata.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(metadata.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate,
          Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared on this path, so onPrepareDialog hides those three
    // sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from the info task callbacks; it ends the fetch state at once, then on the handler's
   * thread it swaps progress dialog 3 for the filled-in info dialog 2 with its scroll reset to the
   * top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // A live stream whose metadata came back missing or empty is remembered, so later info
          // requests for that URL skip the network and show empty stream info directly.
          if (item.source.isLive() && shouldFetchMetadata(item.url) && (metadata == null || metadata == TrackInfo2.empty()))
          {
              lastBadHtml = item.url;
          }
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the dimmer indicatorColor, SHUFFLE tints it with the full
   * controlsColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to both the screen's and the service's playlist, then redraws the indicator
   * and stores the mode name under PLAYLIST_MODE, where getPlaylistMode reads it back.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's playlist is not shuffled again when it has the same tracks as the local one;
      // after the connection adopts the service's instance the two can be one object that was
      // already shuffled above.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getPlaylistMode call right after sees the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * OFF is dimmed, ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat
   * icon, both tinted with controlsColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Same pattern as setPlaylistMode: the service, the local playlist, the indicator and the
   * REPEAT_MODE preference all receive the mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which code; the cancel
   * listener covers dismissal by back or an outside touch.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when playback is on and the service is playing this screen's
   * playlist; otherwise the play button shows, so the two never appear together.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isServicePlayingPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is connected, the uri is non-empty and a file exists at the
   * cache path the service gives for it.
   */
  private boolean isCachedFileExists(String uri)
  {
    return audioCacheService != null && uri != null && uri.length() > 0
      && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Fetching is refused for a null URL and for the one stream already known to return no metadata.
   */
  private boolean shouldFetchMetadata(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Opens the system screen for granting settings-write access to this package with request code
   * 50; onActivityResult picks up code 50 and continues with the storage step using the pending
   * fields kept here.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case -2:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
            case -1:
            {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
              Audio265956.this.startActivityForResult(intent, 50);
              break;
            }
            default:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Passes newPlaylist to the service, carrying over the service's current track when the service
   * still holds an older copy of the same playlist; if the service's playlist differs from both
   * the local and the new one, the method returns without replacing it.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        if (!current.matches((Object) playlist))
        {
          if (!current.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service's own index is trusted only if its row still holds the item the service is
          // playing; otherwise that item is searched in the new list, first as an item and then by
          // URL.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              // Example: the service plays URL "x" at index 3 of the old list and the new list has
              // "x" at index 5, so 5 becomes the new current index.
              index = newPlaylist.indexOf(item);
              if (index == -1)
              {
                index = newPlaylist.indexOf(item.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // No match (-1) or an index out of range leaves the new playlist's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the state lets list rows show whether the carried-over track is playing or
        // paused.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means "use the primary color of the toolbar theme", which is what onCreate
   * passes; the indicator color is then derived from the controls color as the theme's secondary
   * shade, so inactive shuffle and repeat icons look dimmer. With no toolbar theme and -1, the
   * previous controlsColor is kept.
   */
  private void applyControlsColor(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        this.controlsColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else
    {
      this.controlsColor = color;
    }
    indicatorColor = this.controlsColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.controlsColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(this.controlsColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(this.controlsColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
    {
      prev.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
    {
      next.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
    {
      timeTotal.setTextColor(this.controlsColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
   * valid, that the item is not a live stream, and that a plain ringtone is only set on a device
   * with telephony; then it hands the item, folder and type to SetRingtoneService. Each failed
   * check shows a long toast instead.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.source.isLive())
          {
            // getRingtoneTypeName throws for types other than 1, 2 and 4; all callers here pass
            // one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
              .show();
          }
          else if (!hasTelephony() && ringtoneType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
        .show();
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Selects the row locally and, when the adapter has an item there and the service exists, hands
   * over the playlist and sends the play action with TRACK_INDEX set to the row.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item check goes through the adapter, so a row the list does not show starts nothing.
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar write the service's track
      // title again.
      trackTitleView = null;
      // If not yet bound, the same intent is bound and the connection callback refreshes the seek
      // bar; otherwise it is refreshed now.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String getRingtoneTypeName(int type)
  {
    String name;
    switch (type)
    {
      case 1:
        name = getString(R.string.ringtone);
        break;
      case 2:
        name = getString(R.string.notification_sound);
        break;
      case 4:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * The text is kept in statusText as well, so onSaveInstanceState can store it and onCreate can
   * reapply it.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Registers a playlist descriptor with the manager through its static setCurrentPlaylist, then
   * starts EXPAND with the four resource arrays and save-after-expand set; refresh progress runs
   * until a PLAYLIST_EXPANDED broadcast, or an ERROR with status ERROR_EXPANDING, stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio265956_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio265956/playlist_748421_540217_265956";
    builder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio265956_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio265956_track_files);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio265956_track_titles);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio265956_track_descriptions);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio265956_track_types);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265956_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * "listIndex" row stored by saveListState.
   */
  void updatePlaylistView()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265956));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
        {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if (startPlaybackOnLoad && playlist != null && audioService != null)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads stopped, or paused on a different playlist; a
        // pause on this same playlist is never restarted from track 0.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
        startPlaybackOnLoad = false;
      }
    }
  }

  /**
   * Reads the mode stored by setRepeatMode, defaulting to OFF when none is stored; Enum.valueOf
   * throws IllegalArgumentException for a name that matches no constant.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      mode = Playlist.ShuffleMode.valueOf(
        sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) under "listIndex", plus the
   * playlist's playback state and current index; it runs in onPause and before a manual refresh.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Central gate: seeking, previous, next and every service broadcast act only when the service's
   * playlist is the same as this screen's.
   */
  private boolean isServicePlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Below API 23 apps need no runtime grant to write system settings.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Forces the label visible so a blink stopped in its hidden phase does not leave the time
   * missing.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // 0 is TelephonyManager.PHONE_TYPE_NONE; when no TelephonyManager is returned the device is
    // taken to have telephony.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * The expanded action view of the refresh item serves as the progress indicator; if the menu
   * does not exist yet, the request is deferred to onCreateOptionsMenu.
   */
  private void startRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
    }
    else
    {
      startProgressWhenActionReady = true;
    }
  }

  void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Looks the seek bar up again on every call because onStop nulls it; the bar is enabled only
   * while the service plays this playlist, and then it gets the track's duration, position and
   * times, the progress loop and a seek listener.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isServicePlayingPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is written only when no title view is cached, which is the case first time
          // round and after playTrack or onStop cleared it.
          if (trackTitleView == null)
          {
            setStatusText(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTime(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying())
          {
            // Starts the once-a-second progressUpdater loop, which stops by itself when playback
            // stops.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              // Drags on another playlist's bar move only the label, not the playback.
              if (isServicePlayingPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        // Run after the listener is installed, so the buttons match the service's current state.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Hands the current playlist to the manager through its static setter before SAVE is started,
   * since the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.action.SAVE", null,
      this, Audio265956_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265956_playlist.json");
    Audio265956_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and the item id carries the row, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone is offered only when the feature flag is on and the device has telephony, the
      // same rule setAsRingtone applies.
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio265956_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentNavigation.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 returns from the settings-write screen; with access now granted, the pending action
   * moves on to the storage step, otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
        {
          requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
        }
      }
      else
      {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control strip by view id; play, pause and stop go to the service as intents,
   * while previous and next either command the service or, when it plays something else, only move
   * the local selection.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the play request names track 0.
          intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isServicePlayingPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          // This only moves the highlighted row; nothing starts playing.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isServicePlayingPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between its two modes and shows a toast naming the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Decodes the group id set in onCreateItemContextMenu into an action and the item id into a
   * playlist row; an item id of -1 goes to the superclass, and every listed group reports the item
   * handled even if its checks do nothing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      switch (item.getGroupId())
      {
        case 1:
          if (ringtoneEnabled)
          {
            // Without settings-write access that grant is requested first; both paths end in
            // requestStoragePermission and then setAsRingtone.
            if (canWriteSettings())
            {
              requestStoragePermission(1, itemId);
            }
            else
            {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        case 2:
          if (notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(2, itemId);
            }
            else
            {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        case 3:
          if (alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(3, itemId);
            }
            else
            {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        case 4:
          if (shareTrackEnabled)
          {
            Intent intent;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                String text = getShareText(audioItem);
                // A track that yields no share text falls back to the listening_to string around
                // the screen's default text.
                String shareText = text.length() == 0
                  ? getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, activityIndex)) : text;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                intent = null;
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              audioItem.source.isLive();
              // Dialog 3 is the progress dialog; showing it runs onPrepareDialog, which starts the
              // fetch for trackInfoItem.
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            // Groups 11 and 12 download only items that are downloadable and not live, differing
            // only in the autoplay flag; without a connected cache service the request is sent as
            // a DOWNLOAD intent instead.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.url, false, true);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.url, false, false);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          // Cancelling requires the connected cache service; there is no intent fallback.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.url);
            }
          }
          break;
        case 14:
          playTrack(itemId);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(itemId);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop act only when the row is the current track of the playlist the service
          // is playing.
          if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          if (audioService != null && playlist != null)
          {
            boolean changed;
            // For the playing track the service seeks to 0 and the cached resume position is
            // reset; for any other row only the cached position is reset, which needs the cache
            // service.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setPosition(playlist.getUrl(itemId), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setPosition(playlist.getUrl(itemId), 0);
              changed = true;
            }
            else
            {
              changed = false;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteCache(audioItem.url);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Sets up the controls and list, restores the saved dialog and status state, and then obtains a
   * playlist either directly from resources or from the playlist manager; the restore must come
   * first because the playlist load depends on whether track info is being restored.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio265956_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated strip keeps the id from its own layout;
      // onToolbarSwatchReady finds it by R.id.music_controls.
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // Restoration counts as active if a fetch was running or the info dialog was showing.
      restoringTrackInfo = trackInfoItem != null ? true : showing;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
      {
        setStatusText(statusText);
      }
      startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    startPlaybackOnLoad = false;
    // When the manager is idle, an expandable playlist is loaded with a 86400000 ms (one day) age
    // limit, or 0 while track info is being restored; a plain playlist is built from the four
    // resource arrays right here.
    if (!Audio265956_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio265956_track_types,
        R.array.Audio265956_track_files);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio265956/playlist_748421_540217_265956";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio265956_track_files,
          R.array.Audio265956_track_titles,
          R.array.Audio265956_track_descriptions,
          R.array.Audio265956_track_types);
        resourceBuilder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();
        updatePlaylistView();
      }
    }
    else
    {
      // A running load or expand will report through PlaylistManagerReceiver; a fresh start only
      // needs its flags, and a running expand gets the progress indicator.
      if (bundle == null)
      {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio265956_track_types,
          R.array.Audio265956_track_files);
      }
      if (Audio265956_PlaylistManager.isExpanding(this))
      {
        startRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      displayRotation = defaultDisplay.getRotation();
    }
    applyControlsColor(-1);
  }

  /**
   * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState; dialog 3 is the indeterminate progress shown while the info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface di, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            // Cancelling also removes dialog 3, so the next showDialog(3) builds a fresh dialog
            // and runs onPrepareDialog again.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        item.setShowAsAction(2);
        if (item != null)
        {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh entry exists only for expandable playlists; a progress start requested before
    // the menu existed is run now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
      {
        startRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  /**
   * Options-menu commands; the share entry prefers the service's now-playing title, then the
   * playlist's current item, then the default text.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getTrackTitle();
          // The no_track placeholder is not shared as a title.
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUrl())
          {
            if (text.length() > 0)
            {
              text = text + " ";
            }
            text = text + currentItem.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = getShareText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
          ? getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, activityIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      // Shuffle entries leave handled false, so the item is also passed to
      // super.onOptionsItemSelected.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * Runs each time a managed dialog is shown: for dialog 2 it fills the sections, hiding a
   * section's heading, rule and text when its value is empty; for dialog 3 it starts the fetch for
   * trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (this.showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleText.setText(trackInfoTitle);
          }
          else
          {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posting defers the scroll until the new text has been laid out, so the restored
              // offset is not clamped to the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // A live stream gets station metadata unless its URL already failed, in which case empty
        // info is shown straight away.
        if (item.source.isLive())
        {
          if (shouldFetchMetadata(item.url))
          {
            this.trackInfoItem = item;
            TaskCallback<TrackInfo2> listener = new TaskCallback<TrackInfo2>()
            {
              @Override
              public void onTaskComplete(TrackInfo2 metadata)
              {
                showTrackInfo(item, metadata);
              }
            };
            MetadataTask task = new MetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.url });
          }
          else
          {
            showTrackInfo(item, TrackInfo2.empty());
          }
        }
        else
        {
          // Files get tag data instead: assets through an AssetFileDescriptor, anything else by
          // URL.
          this.trackInfoItem = item;
          // The tags are shown by the screen's track info listener.
          TaskCallback<AudioItem> listener = new TaskCallback<AudioItem>()
          {
            @Override
            public void onTaskComplete(AudioItem metadata)
            {
              trackInfoTask = null;
              trackInfoItem = null;
              new AudioLoadedListener(Audio265956.this, item).onTaskComplete(metadata);
            }
          };
          if (item.isAsset())
          {
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            trackInfoTask = task;
            try
            {
              String uri = item.url;
              String folder = (playlist != null) ? playlist.folder : null;
              // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder
              // leaves "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // Opening the asset failed, so the fetch state is cleared and empty info replaces
              // the progress dialog.
              e.printStackTrace();
              trackInfoTask = null;
              this.trackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    showTrackInfo(item, TrackInfo2.empty());
                  }
                });
              }
            }
          }
          else
          {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.url });
          }
        }
      }
      else if (handler != null)
      {
        // With no item to fetch, as after re-creation without a pending fetch, the progress dialog
        // is just removed.
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId;
        switch (mode)
        {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 map to sound types 1, 2 and 4; an empty grantResults array, as from
    // an interrupted request, counts as denied.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setAsRingtone(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setAsRingtone(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setAsRingtone(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending state is cleared after every result, granted or not.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED one
    // reloads with the one-day age limit.
    if (playlistIsExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Audio265956_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys match those read in onCreate; the scroll offset is taken from the live dialog only
   * while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (trackInfoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the service unless a bind exists or is pending, and registers the three receivers once
   * each; onStop unregisters them and nulls the fields, so each start registers afresh.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    downloadMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Brings the seek bar up to date straight away when the service is already bound.
    updateSeekBar();
  }

  /**
   * An expandable playlist is saved unless a save is already running. The cache task is cancelled,
   * and the service is unbound if a bind was requested or completed.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistIsExpandable && !Audio265956_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheStateTask != null)
    {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }
    if (serviceBound || serviceBinding)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so later calls look them up again, and updateSeekBar rewrites the
    // track title after a restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // A background of -1 keeps the existing strip color; the text color goes to
    // applyControlsColor, where -1 falls back to the toolbar theme.
    if (backgroundColor != -1)
    {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyControlsColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the screen's
   * playlist and is offered to the service, a failed load falls back to expanding, and an expand
   * error stops the refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist field is replaced, so it compares the service's playlist
        // with the previous local one; with no playlist in the service the update still goes
        // ahead.
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist loaded = Audio265956_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          // The loaded file's modes are overridden with the stored preferences.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          updateModeIndicators();
          // Saving right after a load writes back the playlist with the preference modes applied.
          savePlaylist();
          if (updateService)
          {
            // updateService being true implies audioService is not null.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isServicePlayingPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
      {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
      {
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist expanded = Audio265956_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          // The expand already saved the list, so unlike the load branch no save follows.
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshProgress();
      }
      else if (!"com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)
        && "com.mivorio.dev540217.app748421.Audio265956.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Enum.valueOf throws IllegalArgumentException if the status string names no
          // PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Follows AudioService broadcasts only while the service plays this screen's playlist; other
   * playlists' events leave the screen untouched.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isServicePlayingPlaylist())
      {
        if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
          // valueOf throws NullPointerException when the STATE extra is missing and
          // IllegalArgumentException for an unknown name.
          switch (AudioService.PlaybackState.valueOf(state))
          {
            case Preparing:
              if (audioService != null)
              {
                setStatusText(audioService.getTrackTitle());
              }
              // Preparing already shows the pause button and resets the bar to 0:00 before
              // playback begins.
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();
              // On stop the title is blanked unless it is the no_track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setStatusText("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            default:
              break;
          }
          // Rows are redrawn on each state change so their playing markers follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // A missing SEEK_POSITION extra is read as 0.
            int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track placeholder; a non-empty text while the service is
          // stopped is blanked unless the placeholder is showing. Example: stopped with status
          // "Song" and text "Song 2" gives "", while status no_track leaves "Song 2".
          if (nowPlaying != null && nowPlaying.length() != 0)
          {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              nowPlaying = "";
            }
          }
          else
          {
            nowPlaying = getString(R.string.no_track);
          }
          setStatusText(nowPlaying);
        }
        else if (!"com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
        {
          // Error messages replace the track title.
          String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
          if (errorMessage != null)
          {
            setStatusText(errorMessage);
          }
        }
      }
    }
  }

  // Brings the cache state of each playlist item in line with the player and the files on disk
  final class CacheStateTask
    extends AsyncTask
  {
    Audio265956 activity;

    /**
     * Walks the playlist and, for each cached item, clears the downloaded flag when its file is
     * gone, starts queued downloads, and moves stale playing or streaming states to STOPPED; with
     * the service present, the service's current track then gets PLAYING, STREAMING or PAUSED.
     * Returns whether any cache entry changed, and the loop checks isCancelled between items.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        boolean storageAvailable = CacheSettings.isDownloadCheckEnabled();
        boolean canDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // isCurrent is only acted on together with samePlaylist, so a current track from another
          // playlist never gets a playing state here.
          AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.url;
              boolean isCurrent = item.isSameTrack(current);
              if (activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // When isDownloadCheckEnabled returns false, every item marked downloaded is
                // reset, since the condition no longer depends on the file check.
                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileExists(uri)))
                {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (canDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.source.isLive())
                  {
                    activity.audioCacheService.download(item.url, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!samePlaylist || !isCurrent))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (samePlaylist && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are checked against the files.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.url;
              if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                && !(storageAvailable && activity.isCachedFileExists(uri)))
              {
                activity.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService cacheService = activity.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // The list is redrawn only when the task was not cancelled and something changed.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
