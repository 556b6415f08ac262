/*
 * Drives an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * controls a bound audio service through start-service intents while following that service's
 * broadcasts. onCreate either builds the playlist from resource arrays or asks a playlist manager
 * service to load or expand it, and the manager's broadcasts later replace the playlist field and
 * hand it to the audio service. onStart binds the service and registers three receivers, and
 * onStop undoes both. Most UI updates first check that the service is playing this screen's
 * playlist. Track info runs in order: pendingItem is set, a progress dialog starts a background
 * lookup, and its callback shows the info dialog.
 */
package com.mivorio.dev540217.app748421;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Implements the transport button click listener and the adapter's item click and context menu
 * callbacks, so the adapter created in refreshList calls back into this activity for row taps and
 * long presses.
 */
public class Audio265930 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu "group" IDs (need to be unique across all groups)
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * The first three group IDs also serve as permission request codes: requestFileSavePermission
     * hands them to the system, and onRequestPermissionsResult switches on the same values to pick
     * the sound type.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 cover cache and transport actions on a single track; for each one,
     * onContextItemSelected reads the track index back from the menu item ID.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_REWIND_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_TRACK = 19;

    // Dialog IDs
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * The progress dialog is always shown first; its prepare step starts the lookup whose callback
     * removes it and then shows the info dialog.
     */
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

    // Request code for the system "modify settings" screen
    private static final int CUSTOM_SETTINGS_REQUEST_CODE = 50;

    // Playlist key
    private static final String EXPAND_KEY = "Audio265930/playlist_748421_540217_265930";

    // Files used by the playlist manager and the audio cache
    private static final String PLAYLIST_FILENAME = "Audio265930_playlist.json";
    /**
     * Passed to the cache service on every connect so it switches to this screen's cache file;
     * PLAYLIST_FILENAME goes into every load, save and expand intent sent to the playlist manager.
     */
    private static final String CACHE_FILENAME = "Audio265930_cache.dat";

    // Shared preference keys
    private static final String SHARED_PREF_KEY = "com.mivorio.dev540217.app748421.AudioActivity";
    /**
     * Shuffle and repeat modes are stored in the SHARED_PREF_KEY file as enum names and parsed
     * back with valueOf. The three keys below go into the activity's own getPreferences file
     * instead.
     */
    private static final String SAVE_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String SAVE_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String SAVE_KEY_PLAYBACK_STATE = "playerState";
    private static final String SAVE_KEY_CURRENT_TRACK = "currentTrack";

    // Last status text
    private String statusText;

    // Background color of the music controls
    private int toolbarColor;

    // Indicates if a service bind action is in progress
    private boolean bindRequested = false;

    // Audio player service
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Every cache action checks it for null, and most fall back to
     * sending an intent to AudioCacheService when it is absent.
     */
    private AudioCacheService cacheService;

    // Service binding
    private boolean serviceBound = false;
    /**
     * The same connection object is used for every bind and unbind, so onStop can release whatever
     * bind onStart or playTrackAt made.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the running service; the cast fails with
            // ClassCastException if any other binder type arrives.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Pulls the duration, position and title from the service now that it is reachable.
            updateSeekBar();
            // A service that is already paused restarts the blinking time display, which the
            // Paused broadcast would otherwise have started while the activity was unbound.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (null != blinker) blinker.start();
            }
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist wins when it is the same playlist: the activity
                // adopts the service's instance, so both share one current index and state, and
                // autoplay is turned off so nothing starts on its own.
                if ((null != servicePlaylist) && (0 != servicePlaylist.size())) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 at every handover to the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A missing or empty service playlist is replaced with the local one, again
                    // with autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // refreshOnResume asks for the first track to start once both playlist and service
                // exist; clearing it makes this happen only once.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
            // The indicators are redrawn from stored preferences rather than the service, because
            // getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache service learns which cache file belongs to this screen as soon as it is
            // reachable.
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A pending loader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    // Blinker
    private boolean blinkVisible = false;
    /**
     * Each run flips currentTimeView between visible and invisible. The blinking is started on
     * pause and stopped on play, prepare or stop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is used, so starting from false the first run hides
                // the time and the next run shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports playing. The loop
            // therefore ends by itself on pause or stop and is restarted from updateSeekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // UI handler
    private final Handler handler = new Handler();

    // UI elements
    private MenuItem refreshMenuItem;
    /**
     * The adapter set in refreshList is read back from this view wherever rows are redrawn or a
     * track is fetched for playback.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached on first lookup because updatePlayPauseButtons toggles them. Unlike titleView and
     * seekBar, onStop does not clear them.
     */
    private ImageButton playButton, pauseButton;
    private int iconColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Passed to ShareTextHelper.getDefaultText when the share text comes out empty.
     */
    int fallbackTitleId = -1;

    // Indicates that a refresh action is pending.
    private boolean refreshPending;

    // Indicates that a refresh of the playlist is needed.
    private boolean needRefresh;

    // Indicates that the playlist can be expanded.
    private boolean playlistExpandable;

    // Toast for showing status messages.
    private Toast toast = null;

    // Track info dialog data
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog from the trackInfo fields below;
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Saved across recreation and restored with a posted scrollTo once the description section is
     * shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched. The progress dialog's prepare step
     * reads it, and it is saved in the bundle while a lookup is running.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata came back empty. isNewHtml compares against it so
     * the same stream is not queried again, and it is kept across recreation under its bundle key.
     */
    volatile String lastBadHtml;

    // Playlist
    private Playlist playlist;

    // Autoplay flag
    private static boolean autoPlay = true;

    // Parent of this class
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while registered: onStart creates one only when the field is
     * null, and onStop unregisters it and clears the field, so no receiver is registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Display rotation at creation
    private int lastRotation = -1;

    // Indicates if we are retaining our instance, for an orientation change, for example.
    private boolean retainingInstance;

    // If true, the first track is started once the playlist and the service are ready
    private boolean refreshOnResume;

    // Pending permission request and the track it is for
    private int pendingRequestCode = -1;
    /**
     * -1 means no request is pending. Every path that ends a request, whether granted, refused or
     * cancelled, sets both values back to -1.
     */
    private int pendingTrackIndex = -1;

    // Cache preparation task
    private CacheSyncTask cacheSyncTask;

    // Track which player is in use
    private PlayerType playerType = PlayerType.STREAM;

    // Pending cache binding
    private CacheLoadTask pendingLoader;

    // Track actions offered in the context menu
    private boolean ringtoneAllowed = false;
    /**
     * The context menu offers the matching item only when its flag is true, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Show the share button in the action bar
    private boolean shareVisible = true;

    // Inner classes --------------------------------------------------------------------------------------------------

    // A BroadcastReceiver for processing broadcast intents from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every event is dropped unless the service is playing this activity's playlist; after a
         * state change all rows are redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore events from another activity's playlist
            } else if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // Playing and Preparing stop the blinker and force the time to be visible,
                        // so the text is not left hidden in the middle of a blink.
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A new track is preparing, so both progress and elapsed time restart at
                        // zero.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker) blinker.start();
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it does not already show the no_track
                        // text, so that message survives a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text is shown as no_track. Non-empty text is blanked while the
                // service is stopped unless the title already shows no_track, matching the Stopped
                // case above.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // A BroadcastReceiver for processing broadcast intents from our SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    // A BroadcastReceiver for processing broadcast intents from our PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Manager broadcasts replace the playlist regardless of what the audio service is playing;
         * only the handover to the service depends on that.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is overwritten: the service gets the new list only if it
                // has no playlist or still holds the one this screen showed.
                boolean servicePlaylist = (null != audioService)
                        && ((null == audioService.getPlaylist())
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences and pushed onto the loaded playlist, so the
                // stored choices override whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static slot, not the intent. A null
                // result leaves everything unchanged.
                Playlist loadedPlaylist = Audio265930_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // transitionToPlaylist runs after playlist already holds the loaded list, so
                    // its comparison against the playlist field sees the new list.
                    transitionToPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once. The expanded branch below does not
                    // save, since expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blinker is restarted when the service is paused on this playlist,
                    // because the list and seek bar were just rebuilt.
                    if ((null != audioService) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (null != blinker) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh one is expanded from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylist = (null != audioService)
                        && ((null == audioService.getPlaylist())
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio265930_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transitionToPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws for an unknown status name. Of the statuses, only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // A BroadcastReceiver for processing broadcast intents from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Load non-live track info and show the track info dialog
    private class FileTrackInfoListener implements TaskCallback<AudioItem> {

        Audio265930 activity;
        AudioItem item;

        FileTrackInfoListener(Audio265930 activity,
                              AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Called when a file or asset tag lookup finishes. Both the success and error paths clear
         * pendingTask and pendingItem so a later request can start, then post the dialog work to
         * the handler.
         */
        @Override
        public void onTaskComplete(AudioItem meta) {
            // A failed lookup gives no tags.
            if (null == meta) { error(); return; }
            activity.pendingTask = null;
            activity.pendingItem = null;
            // The handler was created with the activity, so the posted dialog work runs on the
            // main thread.
            if (null != activity.handler) {
                activity.handler.post(new FileTrackInfoRunnable(activity, item, meta));
            }
        }

        /**
         * Also reached directly for a null result. Only the progress dialog is removed, so no info
         * dialog appears.
         */
        public void error() {
            activity.pendingTask = null;
            activity.pendingItem = null;
            if (null != activity.handler) {
                activity.handler.post(new RemoveDialogRunnable(activity));
            }
        }
    }

    private class FileTrackInfoRunnable implements Runnable {

        Audio265930 activity;
        AudioItem item;
        AudioItem meta;

        FileTrackInfoRunnable(Audio265930 activity,
                              AudioItem item,
                              AudioItem meta) {
            this.activity = activity;
            this.item = item;
            this.meta = meta;
        }

        /**
         * The progress dialog is removed before the info dialog is shown, and the info dialog's
         * prepare step reads the fields set below.
         */
        @Override
        public final void run() {
            activity.removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
            String metaTitle = meta.title;

            // The tag title wins, with the playlist title as the fallback. Year and stream info
            // are blank for files, so onPrepareDialog hides those sections.
            activity.trackInfoTitle = ((metaTitle != null) ? metaTitle : item.title);
            activity.trackInfoAlbum = meta.album;
            activity.trackInfoArtist = meta.artist;
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // A fresh dialog opens scrolled to the top.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_ID_TRACK_INFO);
            activity.isNewHtml(item.url);
        }
    }

    // Cache preparation task. Syncs cache status and content with current track in the background
    final class CacheSyncTask extends AsyncTask {

        /**
         * Dereferenced without a null check in doInBackground and onPostExecute, so it has to be
         * set before the task runs.
         */
        Audio265930 activity;

        /**
         * Walks the playlist and reconciles each track's cache entry with the file system and the
         * audio service. The result says whether any entry changed, so onPostExecute redraws only
         * then. isCancelled is checked before every item, so the cancel in onStop ends the loop
         * early.
         */
        @Override
        protected final Object doInBackground(Object[] o) {
            boolean changed = false;
            if ((null != activity.playlist) && (null != activity.cacheService)) {
                // Two cache settings are read once per run: the download check decides whether
                // downloaded flags survive, and auto-download decides whether queued items start.
                boolean deleteOnPlay = CacheSettings.isDownloadCheckEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so the isSameTrack comparisons below are made against it.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isSelectedTrack = item.isSameTrack(currentItem);

                            // Check for deleted cache files
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only when the download
                                    // check is on, the URL is non-empty and the cache file exists;
                                    // otherwise the flag is cleared. Example: with the setting on
                                    // and the file deleted, the flag goes false and changed
                                    // becomes true.
                                    boolean keepCached = deleteOnPlay && (activity.cacheService != null)
                                            && (uri != null) && (uri.length() > 0)
                                            && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!keepCached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Queue any file that is queued
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only with auto-download on,
                                // and only for downloadable tracks that are not live. The two
                                // false flags match the plain download context action.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // Don't stop the current track
                                    if (!playingPlaylist || !isSelectedTrack) {
                                        // A PLAYING or STREAMING mark on any track other than the
                                        // service's current one is stale, so it is reset to
                                        // STOPPED.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Check for playing a cached track
                            if (playingPlaylist && isSelectedTrack) {
                                // The selected track's state is copied from the service as
                                // streaming, playing or paused. A service that is neither playing
                                // nor paused leaves the entry as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Check only for deleted cache files
                    int size = activity.playlist.size();
                    // Without a service only the downloaded flags are checked, using the same rule
                    // as above.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keepCached = deleteOnPlay && (activity.cacheService != null)
                                            && (uri != null) && (uri.length() > 0)
                                            && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!keepCached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            // Don't update the display if the task was canceled
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean changed = (Boolean) o;
            // A cancelled task never redraws, even if entries changed before the cancel.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Runnable for removing the track info progress dialog
    private class RemoveDialogRunnable implements Runnable {

        Audio265930 activity;

        /**
         * Used when the progress dialog must go away without an info dialog: after a failed lookup
         * or when pendingItem is missing.
         */
        RemoveDialogRunnable(Audio265930 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
        }
    }

    // Runnable for removing the track info progress dialog after an asset could not be opened
    private class AssetErrorRunnable implements Runnable {

        Audio265930 activity;
        AudioItem item;

        AssetErrorRunnable(Audio265930 activity,
                           AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Posted when the asset file cannot be opened. Only the progress dialog is removed.
         */
        @Override
        public final void run() {
            activity.removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
        }
    }

    // Receives the metadata of a live stream
    private class MetadataListener implements TaskCallback<TrackInfo2> {
        Audio265930 activity;
        AudioItem item;

        MetadataListener(Audio265930 activity,
                         AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Forwards both real and empty metadata to loadTrackInfo, which clears pendingTask and
         * pendingItem and posts the dialog work to the handler.
         */
        @Override
        public void onTaskComplete(TrackInfo2 metadata) {
            activity.loadTrackInfo(item, metadata);
        }
    }

    // Public data -------------------------------------------------------------

    // Resource ID for toolbar title text
    static final int TOOLBAR_TITLE_RES_ID = R.string.Audio265930_activity_title;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores dialog and refresh state from the bundle, and then decides how
     * the playlist is obtained: built at once from resources, requested from the playlist manager,
     * or left to a load that is already running. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {

        // Report MivorioActivity.onCreate
        super.onCreate(bundle);

        // Set the toolbar title
        setToolbarTitle(TOOLBAR_TITLE_RES_ID);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once. setInflatedId(NO_ID) keeps the id declared in the inflated
        // layout, and a null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) playButton.setOnClickListener(this);

        // Pause button
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) pauseButton.setOnClickListener(this);

        // Prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) prevButton.setOnClickListener(this);

        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) nextButton.setOnClickListener(this);

        // Shuffle mode button
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) shuffleButton.setOnClickListener(this);

        // Repeat mode button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) repeatButton.setOnClickListener(this);

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore previous state if available
        boolean gettingTrackInfo = false;
        // The bundle keys must match those written in onSaveInstanceState exactly, including
        // LastBad7Html.
        if (null != bundle) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was in flight; together with showingTrackInfo it
            // forces the zero-age refresh below.
            if (null != pendingItem) gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is written back to the view through setTrackTitle, which also
            // stores it in statusText again.
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist and refresh the list if needed
        refreshOnResume = false;
        // When no manager load or expansion is running, the playlist kind decides the path: an
        // expandable playlist is refreshed through the manager, and any other is built here
        // directly.
        if (!Audio265930_PlaylistManager.isLoadingOrExpanding(Audio265930.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio265930_track_types,
                    R.array.Audio265930_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours. The zero case applies when the activity is recreated
                // while it is showing or fetching track info.
                refreshPlaylistWithin(!showingTrackInfo && !gettingTrackInfo
                        ? 86400000L // The given time interval or newer
                        : 0L        // Always refresh
                );
            } else {
                // A non-expandable playlist comes straight from the four resource arrays with the
                // stored modes, and the list is filled at once without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio265930.this);
                expander.path = EXPAND_KEY;
                Playlist.PlaylistExpander trackExpander = expander.withResources(Audio265930.this,
                        R.array.Audio265930_track_files,
                        R.array.Audio265930_track_titles,
                        R.array.Audio265930_track_descriptions,
                        R.array.Audio265930_track_types);
                trackExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Assume new playlist if one is loading.
            if (null == bundle) {
                // Only a fresh start recomputes expandability; a recreated activity keeps the
                // values from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio265930_track_types,
                        R.array.Audio265930_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is shown only while an expansion is running, not during a plain load.
            if (Audio265930_PlaylistManager.isExpanding(Audio265930.this)) showRefreshAction();
        }

        // Set the overall volume (vs. ringtone, alarm, etc.)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach a banner ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) lastRotation = display.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // applies them again later with the swatch text color.
        applyThemeColors(-1);
    }

    // Update the total time text
    private void setTotalTimeText(String s) {
        // Views are looked up lazily and cached. A missing view makes the call a no-op.
        if (null == totalTimeView) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView) totalTimeView.setText(s);
    }

    // Update the current time text
    private void setCurrentTimeText(String s) {
        if (null == currentTimeView) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) currentTimeView.setText(s);
    }

    // Update the track title text
    private void setTrackTitle(String s) {
        // statusText always receives the text, even when the view is missing, so it can be saved
        // and later compared against no_track.
        statusText = s;
        if (null == titleView) titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) titleView.setText(s);
    }

    // Update user interface colors
    private void applyThemeColors(int toolbarIconColor) {
        // -1 is the sentinel for no explicit color. In that case the toolbar theme's primary color
        // is used, or the previous iconColor is kept if the theme attribute is absent.
        if (toolbarIconColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int title = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                iconColor = title;
            }
        } else {
            iconColor = toolbarIconColor;
        }

        // The inactive color starts equal to the icon color and is replaced by the theme's
        // secondary color derived from it. It tints the shuffle and repeat buttons in their off
        // state.
        inactiveColor = iconColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);
        }

        // Main buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) textView.setTextColor(iconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) textView.setTextColor(iconColor);

        // Next and previous buttons
        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) textView.setTextColor(iconColor);
    }

    // Convert a ringtone type to a human-readable string
    private String getRingtoneTypeName(int type) {
        String ringtoneType;
        // Only the three RingtoneManager types are accepted, and anything else throws; every
        // caller in this class passes one of the three.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneType;
    }

    // Check if the app has permission to write the default sound settings
    private boolean canWriteSettings() {
        // Below Android M, writing system settings needs no runtime grant, so this returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            return false;
        } else {
            return true;
        }
    }

    // Check if this device has a phone radio (true when the telephony service is unavailable)
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Set a track as the default ringtone, notification or alarm sound using the SetRingtoneService
    private void setAsRingtoneOrSound(int audioTrackIndex,
                                      int type) {
        // Checks run in order, and each failure shows a long toast: external storage mounted,
        // playlist present, index valid, track not live, and a phone radio for ringtones. Only
        // when all pass is SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem item = (playlist.isValidIndex(audioTrackIndex) ? playlist.getItem(audioTrackIndex) : null);
                if (item != null) {
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {

                        // Save settings on a background service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the sound type as
                        // extras.
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Request WRITE_EXTERNAL_STORAGE permission from the user.
    private void requestFileSavePermission(final int requestCode,
                                           final int audioTrackIndex) {
        // The request is recorded first because both the rationale dialog and the system
        // permission dialog answer asynchronously.
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioTrackIndex;
        if (ContextCompat.checkSelfPermission(Audio265930.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Provide an additional rationale to the user if you need to set it as ringtone or sound
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio265930.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // showConfirmDialog passes this one listener for both buttons, so
                                // the button code decides: OK asks the system, and anything else
                                // drops the request.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // After the user sees the explanation, try again to request the permission
                                        ActivityCompat.requestPermissions(Audio265930.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(Audio265930.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // When permission is already granted, the action runs at once, using the request code
            // as the context menu group that picks the sound type; then the pending request is
            // cleared.
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsRingtoneOrSound(audioTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(audioTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsRingtoneOrSound(audioTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups. The track comes from
        // pendingTrackIndex, which requestFileSavePermission stored before asking.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {

                // If request is canceled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {

                // If request is canceled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {

                // If request is canceled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including unrelated codes passed on to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Request WRITE_SETTINGS permission from the user for setting a ringtone or sound.
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int audioTrackIndex) {
        // Unlike the storage request, this grant has no system dialog. OK opens this app's system
        // settings page, and the answer arrives in onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioTrackIndex;

        // Show an explanation to the user
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app's entry on the settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                                startActivityForResult(intent, CUSTOM_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        // The result code is ignored and canWriteSettings is checked again. If the grant is now
        // present, the flow continues with the storage permission for the remembered track;
        // otherwise the request is dropped.
        if (requestCode == CUSTOM_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestFileSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Configure and display a confirmation dialog
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel, so callers switch on the button code. Back or a
        // touch outside the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Handle control button clicks
    @Override
    public void onClick(View view) {
        // A null view, or any view not listed below, does nothing.
        if (null == view) return;
        switch (view.getId()) {

            case R.id.play:
                // Play always hands this screen's playlist to the service and starts at the
                // playlist's current index, or at 0 without a playlist. With no service bound the
                // click is ignored.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentIndex = ((playlist != null)
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // If the service is playing this playlist, it moves the track itself. Otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;

            // The button toggles between the two shuffle modes; any mode other than SEQUENTIAL
            // counts as on.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Everything saved here is read back in onCreate under the same keys.
        super.onSaveInstanceState(bundle);
        // pendingItem is written only while a lookup is running, so its absence on restore means
        // no lookup was in flight.
        if (null != pendingItem) bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open and its view is
        // inflated; otherwise the last stored value is saved.
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265930_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Get the preferred shuffle mode from preferences, or fall back to the playlist setting
    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences come first, with SEQUENTIAL as the default name. The playlist, service and
        // SEQUENTIAL fallbacks apply only when no preferences object is returned. valueOf throws
        // if the stored text is not a ShuffleMode name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (null != preferences) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(SAVE_KEY_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Set the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        // Turning shuffle on reorders the local playlist every time, even if it was already
        // shuffled.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy always receives the new mode. It is reshuffled only when there is
            // no local playlist or it does not hold the same tracks as the local one.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null)
                    ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(SAVE_KEY_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call sees the new value.
                editor.commit();
            }
        }
        // Menu selections pass null, so only button taps show a toast.
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the shuffle mode indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            // SHUFFLE keeps the current drawable and only switches to the active tint; the other
            // modes reset the drawable and use the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Get the preferred repeat mode from preferences, or fall back to the playlist setting
    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order as getShuffleMode, with OFF as the default name. valueOf throws for an
        // unknown stored name.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (null != preferences)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(SAVE_KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Set the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        // Unlike shuffle, repeat is set through the service's own method rather than on its
        // playlist object.
        if (null != audioService) audioService.setRepeatMode(repeatMode);
        if (null != playlist) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(SAVE_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the repeat mode indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            // ONE_TRACK gets its own icon, while OFF and ALL_TRACKS share the repeat icon and end
            // up differing only in tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Analytics event name for this activity type
    private static String getEventAction() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Check whether the parent activity can be reached
    @Override
    protected boolean isParentReachable() {
        // The answer comes from the static checker shared by all instances, asked with this
        // activity and the tag material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Show the refresh action progress
    private void showRefreshAction() {
        // If the menu does not exist yet, the request is remembered in refreshPending and replayed
        // by onCreateOptionsMenu.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    // Hide the refresh action progress
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is always cleared, so a later menu creation does not restart the
        // spinner.
        refreshPending = false;
    }

    // Override used to set up custom menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate our menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the sharing button if sharing is enabled
        if (shareVisible) {

            // Add the "Share" button to the action bar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Remove the "Share" button from the action bar.
            menu.removeItem(R.id.share);
        }

        // Show the refresh action if refreshing is permitted
        if (needRefresh) {
            // The refresh item exists only when a refresh is needed. Keeping it in refreshMenuItem
            // lets showRefreshAction expand it later, and a request made before the menu existed
            // is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Report MivorioActivity.onCreateOptionsMenu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Override used to set up dynamic menus
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries matching the stored modes are checked each time the menu opens, so
        // they follow button taps.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (null != subItem) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at the off item, which is used when the mode matches none of the cases.
                int checkedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(checkedItemId);
                if (null != subItem) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Override to handle main menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for the shuffle items and for repeat items without a playlist, so
        // those fall through to the base class.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position and playback state are saved before the playlist is replaced
                // by a fresh expansion.
                savePreferences();
                expandPlaylist();
                result = true;
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service's current track when it has one, else from the
                // local current item, else from the default text. The service title is skipped
                // when it equals the no_track text.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.url;
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    // Empty text falls back to the listening_to string wrapped around
                    // ShareTextHelper's default text.
                    text = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Save the list position and the playback state
    private void savePreferences() {
        // The first fully visible row is saved, with -1 (no fully visible row) stored as 0. These
        // values go to the activity's own preferences, which refreshList reads to restore the
        // scroll position.
        if (layoutManager != null) {

            // Save first visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {

                    // Save list view position
                    editor.putInt(LIST_INDEX_PREF, index);

                    // Save tracklist state
                    if (null != playlist) {
                        editor.putString(SAVE_KEY_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(SAVE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // Apply changes
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Runs on every pause, so the list position is stored before the activity can be stopped
        // or recreated.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set the preferred audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the AudioService
        if (!serviceBound && !bindRequested) {
            // bindRequested guards against a second bind while the first is still pending;
            // onServiceConnected later sets serviceBound. BIND_AUTO_CREATE creates the service if
            // it is not running.
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver for intents from the AudioService
        if (null == audioServiceReceiver) {

            // Create and register an intent handler
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the receiver for intents from the SetRingtoneService
        if (null == ringtoneReceiver) {

            // Create and register an intent handler
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the receiver for intents from the PlaylistManager
        if (null == playlistReceiver) {

            // Create and register an intent handler
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the seekbar
        updateSeekBar();
    }

    // Refresh the playlist if necessary on every restart
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed, and the manager's saved status decides how:
        // EXPANDED expands again, SAVED loads the file if it is at most 24 hours old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            // Load our playlist using the PlaylistManager service. The status is broadcast via an Intent.
            PlaylistStatus status = Audio265930_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylistWithin(86400000L);    // The given time interval or newer
            }
        }
    }

    // Handler to show status messages
    private void showToast(String message) {
        // One Toast is created and reused, so a new message replaces the text of one still on
        // screen instead of queueing behind it.
        if ((null != message) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio265930.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per dialog ID until removeDialog. The track info layout is kept in
        // trackInfoView so onPrepareDialog can fill it each time the dialog is shown.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio265930.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio265930.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll state and a
                                // recreated activity no longer forces a zero-age refresh.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_ID_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item.
                // Without a pending task, nothing is done here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        // Runs before every showDialog, so the views always reflect the latest trackInfo fields.
        // Each section's heading, line and text are hidden together when its text is null or
        // empty.
        if (id == DIALOG_ID_TRACK_INFO) {

            // Nothing is filled when the flag is off or the view has not been inflated.
            if (showingTrackInfo && (null != trackInfoView)) {

                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    if ((null == trackInfoTitle) || (trackInfoTitle.length() == 0)) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((null == trackInfoArtist)
                        || (trackInfoArtist.length() == 0)) {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                } else {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null == trackInfoAlbum) || (trackInfoAlbum.length() == 0)) {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                } else {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null == trackInfoYear) || (trackInfoYear.length() == 0)) {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                } else {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null == trackInfoShoutcast) || (trackInfoShoutcast.length() == 0)) {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                } else {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null == trackInfoDescription) || (trackInfoDescription.length() == 0)) {
                    if (null != heading) heading.setVisibility(View.GONE);
                    if (null != line) line.setVisibility(View.GONE);
                    if (null != descriptionView) descriptionView.setVisibility(View.GONE);
                } else {
                    if (null != heading) heading.setVisibility(View.VISIBLE);
                    if (null != line) line.setVisibility(View.VISIBLE);
                    if (null != descriptionView) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // scrollTo is posted so it runs after the text just set has been laid out.
                        // The offset comes from the bundle, or is 0 for a new dialog.
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_ID_TRACK_INFO_PROGRESS) {
            // Showing the progress dialog is what starts a lookup. The task type depends on the
            // item, and each path ends in loadTrackInfo, the file listener, or a posted removal of
            // the dialog.
            AudioItem capturedItem = pendingItem;
            if (capturedItem == null) {
                // The removal is posted rather than done here, so it happens after this prepare
                // call returns.
                if (null != handler) handler.post(new RemoveDialogRunnable(Audio265930.this));
            } else {
                if (capturedItem.source.isLive()) {
                    // A stream whose metadata came back empty last time skips the network lookup,
                    // and the dialog is shown at once with empty metadata.
                    if (isNewHtml(capturedItem.url)) {
                        pendingItem = capturedItem;
                        MetadataListener listener = new MetadataListener(this, capturedItem);
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{capturedItem.url});
                    } else {
                        loadTrackInfo(capturedItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = capturedItem;
                    FileTrackInfoListener listener = new FileTrackInfoListener(this, capturedItem);
                    if (capturedItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = capturedItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when that folder
                            // is non-empty: folder music and url a.mp3 give music/a.mp3.
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (null != handler) handler.post(new AssetErrorRunnable(this, capturedItem));
                        }
                    } else {
                        // Any other track that is not live is looked up by its URL in the
                        // background.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{capturedItem.url});
                    }
                }
            }
        }
    }

    // Load track info
    void loadTrackInfo(final AudioItem item,
                       final TrackInfo2 trackMetadata) {
        // The pending state is cleared at once so a new request can start, and the dialog changes
        // are posted to the handler rather than done in the caller.
        pendingTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    // Lines are joined with line.separator, so for real metadata a station title
                    // Radio and a song Tune give Radio, a blank line, then Tune.
                    String s = System.getProperty("line.separator");
                    // This is an identity comparison, so it matches only the exact instance
                    // returned by TrackInfo2.empty(). Any other metadata object is formatted in
                    // full.
                    if ((trackMetadata == null) || (trackMetadata == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + s + s + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream info text has five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = ((trackMetadata.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + s
                                + getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners) + s
                                + getString(R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners) + s
                                + getString(R.string.metadata_max_listeners,
                                trackMetadata.maxListeners) + s
                                + getString(R.string.metadata_bitrate,
                                trackMetadata.bitrate);
                    }
                    // Streams have no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // A stream that returned empty metadata is recorded in lastBadHtml, so
                    // onPrepareDialog skips querying it next time. Only one URL is remembered at a
                    // time.
                    if (isNewHtml(item.url) && (trackMetadata == null || trackMetadata == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /** The refresh spinner stops. */
    static void markInfoDialogHidden(Audio265930 owner) {
        owner.hideRefreshAction();
    }

    /** Redraws the list, so its rows follow the latest state. */
    static void notifyManager(Audio265930 owner) {
        owner.refreshList();
    }

    /** The track info dialog is about to show: it opens scrolled to the top. */
    static void markInfoDialogShowing(Audio265930 owner) {
        owner.trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String s) {
        // True for any non-null URL other than the last one recorded as giving empty metadata; a
        // null URL counts as not new.
        return (null != s) && !s.equals(lastBadHtml);
    }

    // Stop listening for intents from the AudioService
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist when the activity is closing and the PlaylistManager isn't already doing it.
        if (playlistExpandable && !Audio265930_PlaylistManager.isSavingOrExpanding(Audio265930.this)) {
            // Saved only for expandable playlists, and only when the manager is not already saving
            // or expanding.
            savePlaylist();
        }

        // Stop the cache sync task
        if (null != cacheSyncTask) {
            // The sync task is cancelled, and its onPostExecute skips redrawing once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service
        if (serviceBound || bindRequested) {
            // bindRequested also covers a bind that never connected, so the connection is released
            // in both cases.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear UI references
        titleView = null;
        // Clearing titleView makes the next updateSeekBar set the title from the service; the seek
        // bar is looked up again when next needed.
        seekBar = null;

        // Clear the refresh action
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any lookup still running is cancelled, and the service reference is dropped; the service
        // itself was already unbound in onStop.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    // Apply the toolbar colors to the music controls
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, so the controls keep their color. The text color is still
        // applied, and -1 there again means the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // Update the seek bar progress
    private void updateSeekBar() {
        // The seek bar is looked up on every call. It is enabled only when the service is playing
        // this screen's playlist, and is otherwise disabled and left as it was.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((null != audioService) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track only the progress resets to 0; the max, times and title keep
                // their previous values.
                if (audioService.hasTrack()) {

                    // Set the max position of the playing track
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Set the track title
                    if (null == titleView) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Set the current time
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update the seekbar regularly
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);

                } else {
                    seekBar.setProgress(0);
                }

                // Change the seekbar track position from the UI
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while this playlist is playing; the elapsed
                    // text follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && (null != audioService)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the transport controls
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Update the play and pause button states
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this screen's playlist and play shows
        // otherwise, so exactly one of the two is visible when both exist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        ImageButton button = null;

        // Play button
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
        button = playButton;
        if (null != button) {
            if (isPlaying) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        button = pauseButton;
        if (null != button) {
            if (isPlaying) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    // Save the current playlist for later use
    private void savePlaylist() {
        // The playlist travels through the manager's static setCurrentPlaylist, which is set
        // before startService; only the file name goes in the intent.
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.action.SAVE",
                null,
                this,
                Audio265930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio265930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Expand the current playlist for immediate use
    private void expandPlaylist() {
        // The built expander playlist is placed in the manager's static slot before the service
        // starts, and the resource IDs tell the manager what to expand. With SAVE_AFTER_EXPANDING
        // the manager also saves, and the spinner runs until an expanded or error broadcast hides
        // it.
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio265930_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio265930.this);
        expander.path = EXPAND_KEY;
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio265930_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265930_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265930_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265930_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265930_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Hand a newly loaded playlist over to the audio service, keeping its current track where possible
    private void transitionToPlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. With a service that has no
        // playlist, the loaded one is handed over directly.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {

                // Prepare for an oncoming differentiation
                Playlist.prepare();

                // If the service already plays the playlist field, nothing is remapped. If it
                // plays something that is not even the same playlist as the loaded one, the method
                // returns without handing anything to the service.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) return;

                    // Still playing the previous playlist
                    int audioTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when its item is the
                    // service's current item. Otherwise the current item is searched in the loaded
                    // list, first as an item and then by URL. Example: a track that moved from 3
                    // to 5 is found at 5 and set as current.
                    if ((audioTrackIndex == -1)
                            || !AudioItem.isSameItem(currentPlaylist.getItem(audioTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioTrackIndex = loadedPlaylist.indexOf(audioItem);
                            if (audioTrackIndex == -1) {
                                audioTrackIndex = loadedPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            audioTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(audioTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(audioTrackIndex);
                    }
                }

                // The loaded playlist takes over the service's playback state so the list shows it
                // correctly.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Update the list with the current playlist
    private void refreshList() {
        // The adapter is created once, with this activity as click and context menu listener;
        // later calls just swap in the current playlist.
        if (null != recyclerView) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(Audio265930.this,
                        Audio265930.this,
                        Audio265930.this,
                        playlist,
                        R.layout.audio_list_row_audio265930);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter) adapter.setPlaylist(playlist);
            }

            // Put the list at last-viewed position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                // Scrolls to the row saved by savePreferences, or to 0 when none was saved.
                int index = preferences.getInt(LIST_INDEX_PREF, 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Resume suspended playback
            if (refreshOnResume && (null != playlist) && (null != audioService)) {
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // The first track is restarted only if the service is preparing, or is paused on
                // some other playlist. The flag is cleared either way.
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !servicePlaying)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    // Context menu
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                  int audioTrackIndex) {
        // Group IDs carry the action and item IDs carry the track index, which
        // onContextItemSelected reads back with getItemId. An invalid index gives no menu.
        if ((null == playlist) || !playlist.isValidIndex(audioTrackIndex)) return;
        AudioItem audioItem = playlist.getItem(audioTrackIndex);
        if (null == audioItem) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, audioTrackIndex, 0, R.string.audio_context_menu_track_info);
        }
        // The ringtone item also needs a phone radio, matching the check in setAsRingtoneOrSound.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_MENU_SET_RINGTONE, audioTrackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, audioTrackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, audioTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE_TRACK, audioTrackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // Process context menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        // An item ID of -1 carries no track and goes to the base class. Unknown groups also go
        // there, without setting result.
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    // Each sound action first needs the settings-write grant. With it, the storage
                    // permission step follows; without it, the settings screen is offered first.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(CONTEXT_MENU_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_TRACK: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        // A track with neither a title nor a URL gives empty text, which falls
                        // back to the default share text.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackTitleId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) startActivity(shareIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Track info starts by showing the progress dialog; its prepare step
                            // reads pendingItem and starts the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads apply only to downloadable tracks that are not live. Without a
                        // bound cache service, an intent carrying the URL and the autoplay choice
                        // is sent to AudioCacheService instead.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD_TRACK:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancelling a download needs a bound cache service; there is no
                            // intent fallback here.
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                case CONTEXT_MENU_RESUME_TRACK:
                    playTrackAt(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE_TRACK: {
                    // Pause and stop act only on the track currently playing from this playlist,
                    // and turn autoplay off first.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP_TRACK: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_REWIND_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean done;
                        // If the track is current in the service, it is sought to 0 and its cached
                        // position reset. Otherwise only the cached position is reset, which needs
                        // the cache service. The list is redrawn only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setPosition(playlist.getUrl(index), 0);
                            done = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(index), 0);
                            done = true;
                        } else {
                            done = false;
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_CACHE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deleting uses the bound cache service or, failing that, a DELETE
                                // intent carrying the URL.
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    // Play the clicked track
    @Override
    public void onItemClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrackAt(int index) {
        // The local playlist cursor moves even when no service is bound; playback starts only when
        // both the adapter item and the service exist.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if ((null != audioItem) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is cleared so that the following updateSeekBar writes the new track's
            // title.
            titleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent;
            // otherwise the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Same means the same playlist as decided by Playlist.isSamePlaylist, not necessarily the
        // same object.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title Song, artist A, no album and year 1999 give Song (A, 1999); with
        // showsUrl, the URL is appended after a space. A track without a title uses its URL alone.
        // The result is wrapped in listening_to, or is empty if nothing was found.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    // Refresh the playlist from the PlaylistManager if the saved one is older than the specified threshold.
    // Use maxAgeMilliseconds == 0 to always expand the playlist.
    private void refreshPlaylistWithin(long maxAgeMilliseconds) {
        // The age limit travels to the manager, whose loaded and not-loaded broadcasts
        // PlaylistManagerReceiver handles; not loaded leads on to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.action.LOAD",
                null,
                this,
                Audio265930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
}
