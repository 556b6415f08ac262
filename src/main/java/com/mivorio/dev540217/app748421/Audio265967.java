/*
 * Shows an audio playlist in a RecyclerView with play, pause, skip, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onCreate either builds the playlist
 * from string-array resources or asks Audio265967_PlaylistManager to load or expand it; the
 * manager answers by broadcast, and PlaylistManagerReceiver installs the result and hands it to
 * the service. onStart binds the service and registers the receivers, and onStop releases them, so
 * service broadcasts reach the controls only while the activity is started. Shuffle and repeat
 * modes live in a shared preferences file and are stamped onto every new playlist. Ringtone
 * requests carry their state through pendingRingtoneType and pendingTrackIndex across the settings
 * screen and permission dialogs.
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
 * One activity serves three listener roles: onClick handles the control-strip buttons, onItemClick
 * plays a tapped row, and onCreateItemContextMenu builds a long-press menu whose group id names
 * the action and whose item id carries the row index.
 */
public class Audio265967 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // region Additional interface methods overridden by MivorioActivity

    /**
     * @return true if this activity handles setting the window and/or toolbar color itself.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return true if it appears you can reach the parent.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the parentChecker instance shared by every instance of this class, passing
        // this activity and the fixed key "material"; the result is returned unchanged.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return A list of parent class names in the form package.class
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent names come from the activity_000_classes string-array resource, so changing
        // them means editing resources rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title comes from the same string resource that onCreate uses for the toolbar.
        return getString(R.string.Audio265967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed literal; it matches the prefix that getAnalyticsEventName lower-cases to build its
        // event name.
        return "Audio";
    }

    // endregion

    // region Static methods

    // analytics event name for this activity type
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 milliseconds. The product is computed in int arithmetic and
     * stays below Integer.MAX_VALUE (2,147,483,647), so it widens to long without overflow.
     * onCreate and onRestart pass this to loadPlaylist, and onCreate passes 0 instead while track
     * info is being shown or fetched.
     */
    private static final long PLAYLIST_MAX_AGE = 60 * 60 * 24 * 1000; // 1 day in milliseconds

    // a parent checker instance shared by all instances of this activity class
    private static ParentChecker parentChecker = new ParentChecker();

    // endregion

    // ===========================================================
    // region Constants, Types and Enums
    // ===========================================================

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs passed to showDialog. Preparing DIALOG_PROGRESS starts the
     * lookup task, and DIALOG_TRACK_INFO displays whatever that task produced.
     */
    private static final int DIALOG_PROGRESS = 3;

    // endregion

    // region Fields

    private int toolbarColor;
    /**
     * Holds the last text written by setTrackTitleText, even when the title view is missing. It is
     * saved in instance state and compared with the no_track string, so the Stopped and
     * now-playing handlers can decide whether to blank the title.
     */
    private String statusText;

    private static boolean initialized = true;

    /**
     * Passed to ShareTextHelper.getDefaultText whenever share text cannot be built from a track.
     */
    int fallbackTitleId = -1;

    /**
     * Both colours are replaced by applyToolbarColors at the end of onCreate and again when a
     * toolbar swatch arrives; the indicator updaters tint with whatever values are current.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set only by the connection callbacks. serviceBindRequested is raised before bindService, so
     * onStart does not bind twice while a connection is pending, and onStop unbinds even if
     * onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // tracks the destination ringtone type while the app asks for permission required to set a ringtone
    private int pendingRingtoneType = -1;
    /**
     * Both fields at -1 mean no ringtone request is in progress. Between a menu choice and the
     * final permission callback they carry the type (1 ringtone, 2 notification, 3 alarm) and the
     * row index, and every exit path resets both to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when the playlist comes through the playlist manager's files rather than straight from
     * resources; this gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable = false;
    /**
     * One-shot request to start the first track once both the playlist and the service are
     * available; onServiceConnected and updateRecyclerAdapter each clear it after acting on it.
     */
    private boolean scrollToCurrentTrack = false;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and cleared on every onPause.
     */
    private boolean retainingInstance = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so that a quick series of mode notices replaces the text on screen
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    // region Track Info
    boolean showingTrackInfo = false;
    /**
     * The trackInfo strings hold what the info dialog shows. They are filled by showTrackInfo or
     * the tag listener, read by onPrepareDialog, and written to instance state so an open dialog
     * comes back with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog restores it with a posted scrollTo; a fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated once per dialog creation in onCreateDialog and reused by each onPrepareDialog call
     * to fill in the fields.
     */
    View trackInfoView;

    /**
     * The row whose info is being fetched. Non-null between the menu choice and the task callback;
     * it is saved as a parcelable, so onCreate can tell that a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last item for which showTrackInfo received no metadata. isDifferentFromLastHtml
     * compares against it, so a live stream that just failed is shown at once with empty info
     * instead of being queried again.
     */
    volatile String lastFailedHtml;

    // endregion

    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * checks it and shows the progress once the item is available.
     */
    private boolean startProgressWhenReady = false;
    private boolean needRefreshAction = false;

    /**
     * The playlist the rows display. onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, so index changes made here and in the service stay
     * shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with the values here only share is offered among the
     * sound and share entries.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation when the activity was created.
     */
    private int displayRotation = -1;

    // endregion

    // region Listeners and Handlers

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrackAt completes; it wires the seek bar and
        // reconciles the activity's playlist with whatever the service already holds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service's onBind returns a ServiceBinder; the service instance
            // is reached through its serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Must come after audioService is assigned, because bindSeekBar only enables the bar
            // when it can query the service.
            bindSeekBar();

            // A service that is already paused when the activity attaches gets the same blinking
            // time label that a Paused broadcast would start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }

            // the instance variable "playlist" is set to the playlist that was loaded, and the
            // audio service may or may not be playing that playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist with autoplay off, so a later Play press
                // starts from it without anything playing right away.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service is not currently playing anything
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays an equal playlist, the activity adopts the
                    // service's instance and points the adapter at it; the rows then show the
                    // service's current track instead of a fresh copy loaded from assets.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // connect to the playlist that is saved in the Audio Service instead of reloading from assets
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // update the recycler adapter if necessary
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Honours a pending one-shot request by playing index 0, then clears the flag so a
                // reconnect does not restart playback.
                if (scrollToCurrentTrack) {
                    playTrackAt(0);
                    scrollToCurrentTrack = false;
                }
            }
            // The indicators are repainted from the stored preferences, not from the service,
            // because getShuffleMode and getRepeatMode read the preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it,
            // so code that checks audioService for null still sees it.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheLoadTask pendingCacheRequest;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect the cache service is pointed at this activity's own cache file, so cache
        // records for this playlist stay separate.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio265967_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            cacheServiceBound = false;
            // A dropped connection also discards any cache request that was waiting for it.
            pendingCacheRequest = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The runnable flips the current-time label each time BlinkController runs it; start and stop
     * are called on Paused and on Preparing, Playing or Stopped.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar progress once a second while the service is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none; the label then reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while the service is playing, so pausing or stopping
                    // ends the loop; bindSeekBar starts it again. Because seekBar is read as a
                    // field, onStop nulling it also ends the loop on the next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The currently running sync, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback state, then refreshes the rows if anything changed. The activity field must be
     * assigned before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio265967 activity;

        @Override protected void onCancelled() {}

        @Override protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked unless both a playlist and a bound cache service exist; the
            // result is then false and no refresh happens.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isDownloadCheckEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currPlaylist is true only when the service holds this playlist. Otherwise
                    // audioItem is the empty item, so no row counts as the current track.
                    boolean currPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = currPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is tested on every iteration, so cancel(true) from onStop stops
                    // the pass between items.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean current = item.isSameTrack(audioItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record keeps its downloaded flag only when the download check
                                // is enabled, the URI is non-empty and its file exists. For
                                // example, with isDownloadCheckEnabled false the inner test is
                                // false, so every downloaded record in the playlist is reset.
                                if (cacheItem.downloaded &&
                                        !(cacheEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                    // the cache file has been deleted (or can't be read), so reset cache status
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records resume downloading only when auto-download is on
                                // and the item is downloadable and not live; otherwise a PLAYING
                                // or STREAMING record that is not the service's current track
                                // falls back to STOPPED.
                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!currPlaylist || !current)) {
                                    // the item is cached but the service is not currently playing it, so reset state
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track always gets its record rewritten:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the record alone.
                            if (currPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // the audio service is not bound, so just look for stale cache items
                    int trackCount = activity.playlist.size();
                    // Without a bound audio service only the missing-file check runs; play states
                    // are not touched because there is nothing to compare them with.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded &&
                                        !(cacheEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                    // the item reports that it's cached but the cache file can't be confirmed
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The flag is boxed because this raw AsyncTask passes results as Object.
            return Boolean.valueOf(changed);
        }

        /**
         * onPostExecute runs on the main thread, so the adapter can be notified here; a cancelled
         * or unchanged pass leaves the rows as they are.
         */
        @Override protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service's playlist is the same as this activity's, so
     * playback started from another playlist never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: the title switches to the service's track, the
                        // time resets to 0:00, and the blinker is stopped with the label forced
                        // visible, because a blink may have left it hidden.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // just attach to the playing service and update the control buttons
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Pause shows the play button and starts blinking the time label; the seek
                        // position is left where it stopped.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) progressBlinker.start();
                            break;

                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before being reset to
                            // 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // If the title shows anything other than the no_track string it is
                            // blanked; a title that already reads no_track stays as is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so their play-state indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A non-empty text is
                    // replaced by "" while the service is stopped and the title already shows
                    // something other than no_track.
                    if (text != null && text.length() != 0) {
                        // if playback is stopped don't change the title if we have a status message about it already
                        if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                } else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
                    // no handling needed
                } else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    // An error message takes over the title and, through setTrackTitleText,
                    // becomes the saved statusText.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no handling needed
            } else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action)) {
                // no handling needed
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = false;
                // The attach decision is made before playlist is replaced, because afterwards the
                // field refers to the newly loaded instance and the comparison would be
                // meaningless.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // the service has no playlist or is playing the current playlist, so attach the loaded one to the service
                    attachToService = true;
                }
                // The modes are read from preferences and stamped onto the loaded playlist, so a
                // saved file cannot override the shuffle and repeat choices the user made since.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static current-playlist slot,
                // not through intent extras; a null there leaves the activity's playlist
                // unchanged.
                Playlist loadedPlaylist = Audio265967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new playlist goes to the service first, then to the adapter, then back
                    // to the manager through savePlaylist, so all three hold the same instance.
                    connectPlaylistToService(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Rebinding the seek bar picks up the service's track now that the playlist
                    // comparison may have changed.
                    bindSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources; that request
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded case without calling savePlaylist, since the expand request
                // already asked the manager to save after expanding.
                boolean attachToService = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // the service has no playlist or is playing the current playlist, so attach the expanded one to the service
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio265967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    connectPlaylistToService(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when no playlist came back, so a failed expansion does
                // not leave the refresh spinner running.
                hideRefreshProgress();
            } else if ("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no handling needed
            } else if ("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; the title text is not affected.
                String statusText = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum.valueOf throws if the STATUS extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only an expansion error stops the refresh progress; other error statuses
                        // are ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // endregion

    // ===========================================================
    // region Lifecycle Methods
    // ===========================================================

    @Override
    protected void setContentView() {
        // Supplies the activity's root layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265967_activity_title);

        // The stub is replaced with the music_controls layout. NO_ID as the inflated id leaves the
        // inflated root with whatever id its own layout gives it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) viewStub.setVisibility(View.GONE);
        }

        // All six control buttons route to onClick, which dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the view is used without a null check.
        // Fixed size lets the RecyclerView skip relayout when item content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState; the keys must match the ones used
        // there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup or an open dialog both count as getting track info, which later
            // forces a playlist reload with a maximum age of 0.
            gettingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is shown before any service broadcast arrives.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Starting a track is never requested from onCreate, so neither onServiceConnected nor
        // updateRecyclerAdapter plays anything on launch.
        scrollToCurrentTrack = false;
        // While the manager is busy, no second request is sent; its reply broadcast will install
        // the playlist. Only a fresh start recomputes the expandable flag, since a restored
        // instance already has it.
        if (Audio265967_PlaylistManager.isLoadingOrExpanding(this)) {
            // don't change the playlist while loading or expanding it
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio265967_track_types, R.array.Audio265967_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh progress is shown, or deferred until the
            // menu exists.
            if (Audio265967_PlaylistManager.isExpanding(this)) showRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265967_track_types, R.array.Audio265967_track_files);
            if (playlistExpandable) {
                // a playlist must be loaded asynchronously from a file
                needRefreshAction = true;
                // One day normally; 0 when track info is involved, so the playlist is reloaded
                // rather than accepted from a saved copy up to a day old.
                long maxAge = PLAYLIST_MAX_AGE;
                if (showingTrackInfo || gettingTrackInfo) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // create a playlist out of the track string-array resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265967/playlist_748421_540217_265967";
                expander = expander.withResources(this, R.array.Audio265967_track_files, R.array.Audio265967_track_titles, R.array.Audio265967_track_descriptions, R.array.Audio265967_track_types);
                expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                updateRecyclerAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // configure ad content
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once here and kept in displayRotation.
        if (display != null) displayRotation = display.getRotation();

        // An argument of -1 makes applyToolbarColors take its colours from the toolbar theme,
        // because no swatch colour exists yet.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestart() {
        // Only file-backed playlists are refreshed on return: an EXPANDED status triggers another
        // expansion, a SAVED status a load with the one-day limit, and any other status does
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio265967_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and current track are written to preferences on every pause, so
        // updateRecyclerAdapter can restore them.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised only on a configuration change and cleared again in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here is read back in onCreate, so renaming one means changing both
        // places.
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only when present; onCreate's getParcelable then returns null and no
        // lookup is considered pending.
        if (pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the key is
        // absent and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, so a change made in another screen applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per started period; serviceBindRequested guards against a second
        // bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so registrations stay paired across start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        // Has effect only if the service is already connected; otherwise onServiceConnected calls
        // bindSeekBar when it arrives.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A file-backed playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio265967_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null) {
            // cancel(true) lets the sync loop end between items; the task's result is then ignored
            // in onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A connection that was only requested is unbound as well, so a late connect cannot attach
        // to a stopped activity.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the cached views makes the next setTrackTitleText and bindSeekBar look them up
        // again; a null seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An unfinished lookup is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the system write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the stored request moves on
        // to the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSetRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the ringtone types 1, 2 and 3 passed by
        // requestSetRingtonePermission; each maps to its RingtoneManager type. An empty result
        // array, as when the request is interrupted, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, granted or not, so a later callback cannot
        // act on stale values.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 means none was found and the control strip keeps its background. The
        // title text colour then becomes the accent for applyToolbarColors, where -1 again means
        // use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    // endregion

    // ===========================================================
    // region Dialogs
    // ===========================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog discards them;
        // onPrepareDialog fills in their contents before each show.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // the track info is filled in by onPrepareDialog each time the dialog is shown
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later instance-state save does
                // not reopen the dialog after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface di, int which) { showingTrackInfo = false; } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface di) { showingTrackInfo = false; } })
                        .create();
                break;

            case DIALOG_PROGRESS:
                // Cancelling the spinner cancels the lookup, forgets the pending item and removes
                // the dialog, so the next showDialog builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Removal is tied to a running task; with no task, cancel only dismisses
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showDialog of these ids, which is why the DIALOG_PROGRESS case starts
        // the lookup here rather than where the menu choice is handled.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless a lookup has marked the info as showing and the view
                // exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream status and description each follow the same
                    // rule: a null or empty value hides the heading, the divider line and the
                    // text; a non-empty one shows all three.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The restored offset is applied in a posted runnable so that it runs
                            // after the new text has been laid out, when the scroll range is
                            // known.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollTarget = scrollView;
                                scrollTarget.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollTarget.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS: {
                // A null item, as after the task already finished, gets a posted removeDialog, so
                // the spinner closes right after it appears.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    final AudioItem trackInfoItem = item;
                    // Live streams are queried for server metadata unless the same URL just
                    // failed, in which case the dialog opens at once with empty metadata.
                    if (item.source.isLive()) {
                        if (isDifferentFromLastHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            // query the stream's server for its metadata
                            TaskCallback<TrackInfo2> listener = new TaskCallback<TrackInfo2>() {
                                @Override
                                public void onTaskComplete(TrackInfo2 metadata) {
                                    // showTrackInfo posts its own work to the handler, so the
                                    // callback thread does not matter here.
                                    showTrackInfo(trackInfoItem, metadata);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live items have their tags read; the listener below is shared by the
                        // asset and remote tasks.
                        pendingTrackInfoItem = item;
                        // read the track's tags and display them
                        TaskCallback<AudioItem> listener = new TaskCallback<AudioItem>() {
                            @Override
                            public void onTaskComplete(final AudioItem tags) {
                                // The task and pending item are cleared first, so a spinner
                                // cancelled meanwhile does not try to cancel a finished task; the
                                // dialog work is posted to the main thread.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = trackInfoItem.title;
                                            // A null tags result leaves artist, album and year
                                            // empty, which hides those sections in the dialog.
                                            trackInfoArtist = (tags == null) ? "" : tags.artist;
                                            trackInfoAlbum = (tags == null) ? "" : tags.album;
                                            trackInfoYear = (tags == null) ? "" : tags.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // For example, folder "music" and url "a.mp3" open "music/a.mp3"; a null
                        // playlist or empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + item.url;
                                }
                                // openFd throws IOException when the asset is missing or
                                // compressed; the catch then shows the dialog with empty metadata,
                                // which also records the URL in lastFailedHtml.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(trackInfoItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item has its URL passed to the remote tag reader.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { item.url });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    // endregion

    // ===========================================================
    // region Menus
    // ===========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar with its icon only when showShareAction is
        // set; otherwise the item is removed entirely.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // no desire to display the share action, so remove the menu item
            menu.removeItem(R.id.share);
        }

        // get the refresh item for future reference
        if (needRefreshAction) {
            // The refresh item is kept only for file-backed playlists. If progress was requested
            // before the menu existed, it is shown now that the item can be expanded.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio check marks are recomputed from preferences each time the menu is prepared, so
        // they match changes made with the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int viewId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(viewId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int viewId;
                switch (mode) {
                    case OFF: default:
                        viewId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        viewId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        viewId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(viewId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String text;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always shows the no_current_track message and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so updateRecyclerAdapter can scroll
                // back to it when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                text = "";
                // Share text prefers the service's track: a title other than no_track becomes the
                // listening_to sentence, and a URL-showing item appends its URL after a space.
                // Without a service track, the playlist's current item is formatted instead; if
                // both yield nothing, the default text is wrapped in listening_to.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        // append the item's URI to the previously generated text
                        if (text.length() > 0) text += " ";
                        text += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // build the text from the current playlist
                    text = buildTrackDisplayText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String title = ShareTextHelper.getDefaultText(this, fallbackTitleId);
                    text = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // Shuffle choices set the mode but leave handled false, so the item also reaches the
            // base class.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            } break;

            // Repeat choices need a playlist; without one, the item falls through to the base
            // class unhandled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            } break;

            default:
                handled = false;
                break;
        }
        // When handled is false, the result is exactly what the base class returns.
        if (handled) return handled; else return handled | super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The row index travels as the menu item id and the action as the group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. An
        // invalid index adds no entries at all.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // Ringtone
            }
            if (notificationSoundMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // Notification
            }
            if (alarmSoundMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // Alarm
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share); // Share audio file
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // An item id of -1 carries no row index, so the whole selection goes to the base class.
        final int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Each sound choice first needs write-settings access, then storage permission.
                // With write-settings access it goes straight to the storage step; without it the
                // settings screen is offered first, and onActivityResult resumes from the stored
                // type and index.
                case 1: // ringtone item
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;

                case 2: // notification sound item
                    if (notificationSoundMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3: // alarm sound item
                    if (alarmSoundMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;

                // Sharing sends the formatted text for the chosen row; a missing row or playlist
                // shows an error toast and no intent is started.
                case 4: // share audio file item
                    if (shareMenuEnabled) {
                        String text;
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                text = buildTrackDisplayText(audioItem);
                                if (text.length() == 0) {
                                    String title = ShareTextHelper.getDefaultText(this, fallbackTitleId);
                                    text = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    handled = true;
                    break;

                // The item is stored for onPrepareDialog, which starts the matching lookup task as
                // the spinner appears.
                case 6: // display track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // queue up a background task and display a progress dialog
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                // Downloads with autoplay go straight to a bound cache service; unbound, the same
                // request is sent to it as a DOWNLOAD intent. Live or non-downloadable items are
                // skipped.
                case 11: // cache for later and autoplay the item
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12: // cache for later
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs a bound cache service; unbound, the choice is accepted and
                // nothing happens.
                case 13: // cancel caching
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;

                case 14: // play the item
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause applies only when the service holds this playlist and the row is its
                // current track; any other row is ignored.
                case 16: // pause the item if it is the current track
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceQueue = audioService.getPlaylist();
                        boolean currentPlaylist = playlist.isSamePlaylist(serviceQueue) && playlist.isCurrentIndex(index);
                        if (currentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17: // stop the item if it is the current track
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceQueue = audioService.getPlaylist();
                        boolean currentPlaylist = playlist.isSamePlaylist(serviceQueue) && playlist.isCurrentIndex(index);
                        if (currentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // The current track is seeked to 0 and its cached position reset. Any other row
                // only has its cached position reset, and that needs a bound cache service. The
                // rows redraw only when something changed.
                case 18: // rewind the item to the start
                    if ((audioService != null) && (playlist != null)) {
                        boolean doUpdate = false;
                        Playlist serviceQueue = audioService.getPlaylist();
                        boolean currentPlaylist = playlist.isSamePlaylist(serviceQueue) && playlist.isCurrentIndex(index);
                        if (currentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setPosition(playlist.getUrl(index), 0);
                            doUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(index), 0);
                                doUpdate = true;
                            }
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19: // remove from cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Negative indexes, such as RecyclerView's -1 for a row without a position, are ignored.
     */
    @Override public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this playlist to the service and asks for its current index, or 0 with no
            // playlist. Nothing happens until the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                // press the Stop button
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // press the Skip Back button
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // move the highlighted item without starting playback
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // there is no playlist loaded
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // press the Skip Forward button
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // move the highlighted item without starting playback
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // there is no playlist loaded
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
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

    // endregion

    // region Private Methods

    private boolean isDifferentFromLastHtml(String uri) {
        // A null URI counts as not different, so no metadata lookup is started for it.
        boolean result;
        if ((uri != null) && !uri.equals(lastFailedHtml)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Callable from any thread: it clears the task bookkeeping right away and does all dialog work
     * in a runnable posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String nl = System.getProperty("line.separator");
                    // A null metadata object, or one that is the TrackInfo2.empty() instance,
                    // falls back to the item title with no listener details.
                    if (info != null && info != TrackInfo2.empty()) {
                        // A non-empty song title is appended below a blank line. For example, item
                        // title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online == 0 selects the offline string and anything else the online one;
                        // the listener counts and bitrate follow on their own lines.
                        trackInfoShoutcast = getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A missing or empty result records this URL, so the next request for the same
                    // live stream skips the server query.
                    if (info == null || info == TrackInfo2.empty()) lastFailedHtml = item.url;
                }
            });
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the shuffle mode to use while playing or queuing the playlist.
     * @param mode The mode to use.
     * @param notice An optional notice to display to the user.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String notice) {
        // The activity's playlist is reshuffled whenever SHUFFLE is chosen. The service's queue is
        // reshuffled only when there is no local playlist or its tracks differ from the local one.
        // The mode is persisted with commit, which writes synchronously before the toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceQueue = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !serviceQueue.hasSameTracks(playlist) : true)) {
                serviceQueue.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) showToast(notice);
    }

    /**
     * Sets the repeat mode to use while playing or queuing the playlist.
     * @param mode The mode to use.
     * @param notice An optional notice to display to the user.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
        // The repeat mode goes to the service, the playlist, the indicator and the preferences, in
        // that order; getRepeatMode later reads it back from the preferences.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) showToast(notice);
    }

    /**
     * Updates the repeat mode indicator button's icon and color.
     * @param mode The new repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
        // and differ only in tint.
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF: default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the shuffle mode indicator button's icon and color.
     * @param mode The new shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE changes only the tint and keeps whatever icon is already set; every other mode
        // resets the icon and uses the inactive tint.
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds a string suitable for display to the user based on the supplied {@link AudioItem}.
     *
     * @param audioItem The item used to build the display text.
     * @return The display text for the item.
     */
    private String buildTrackDisplayText(AudioItem audioItem) {
        // A titled item becomes "title (artist, album, year)" with the missing parts left out. For
        // example, title "T", artist "A", no album and year "Y" give "T (A, Y)". An untitled item
        // falls back to its URL alone, and a URL-showing titled item gets its URL appended.
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                // the item has no title, so fall back to its URI
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.url;
                }
            } else {
                result = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // build a title string like "title (artist, album, year)"
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) result += ", " + album;
                        if (hasYear) result += ", " + year;
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) result += ", " + year;
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (audioItem.showsUrl()) {
                    // append the item's URI to the previously generated text
                    if (result.length() > 0) result += " ";
                    result += audioItem.url;
                }
            }
        }
        // The result is wrapped in the listening_to string unless it is empty.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Hands the supplied playlist to the audio service, carrying over the service's current
     * track and player state when the service is playing an equivalent playlist.
     */
    private void connectPlaylistToService(Playlist newPlaylist) {
        // If the service's queue does not match the activity's playlist and is not the same
        // playlist as the new one, the method returns without handing anything over. Otherwise the
        // service's current track is located in the new playlist, first by the queue's index, then
        // by item, then by URL, and set as current when valid. The service's playback state is
        // copied over before the new playlist replaces the queue.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.prepare();
                if (!serviceQueue.matches(playlist)) {
                    if (!serviceQueue.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceQueue.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(serviceQueue.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to save a copy of the current playlist.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static slot and only the file name goes in
        // the intent; the manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.action.SAVE", null, this, Audio265967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265967_playlist.json");
        Audio265967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load a saved copy of the playlist.
     */
    private void loadPlaylist(long maxAge) {
        // The manager accepts a saved copy no older than maxAge and answers with PLAYLIST_LOADED,
        // or with PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.action.LOAD", null, this, Audio265967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265967_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The adapter is created on the first call and only repointed afterwards. The list then
     * scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    void updateRecyclerAdapter() {
        if (recyclerView != null) {
            // populate the recycler view from the current playlist
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265967));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            // A pending start plays the first track only when the service is stopped, or paused on
            // a different playlist; the flag is cleared either way.
            if (scrollToCurrentTrack && (playlist != null) && (audioService != null)) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(0);
                }
                scrollToCurrentTrack = false;
            }
        }
    }

    /**
     * Saves the list position and the playlist's player state and current track
     * to the activity preferences.
     */
    private void saveListState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
        // stored as 0.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) firstItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current track as an
                        // index, which may be -1 when no track is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With no stored value the preference default SEQUENTIAL applies, so the playlist and service
     * fallbacks only run if the preferences object is null. A stored name that matches no constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The default OFF applies when nothing is stored; the playlist and service fallbacks run only
     * if the preferences object is null. valueOf throws for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * False whenever the service or the playlist is missing; otherwise the playlist comparison
     * decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result;
        if ((audioService == null) || (playlist == null)) {
            result = false;
        } else {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * The playlist index is set even when nothing can be played. The item is looked up through the
     * adapter, so a row index outside the adapter's range yields nothing and the service is left
     * alone.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes bindSeekBar rewrite the title from the
            // service's new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // If the service is not bound yet, the play intent itself is reused to bind, and
                // onServiceConnected then wires the seek bar.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * An accent of -1 takes the primary colour of the toolbar theme when one is defined. The
     * inactive colour starts equal to the active one and is derived from it through the theme's
     * secondary colour; with no toolbar theme both stay the same.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still survives
     * in instance state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * The bar is enabled only while the service plays this playlist. Its maximum is the track
     * duration, the time labels are filled, and the once-a-second updater starts if playback is
     * running. In every other case the bar is disabled and left unwired.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // bind the seek bar to the currently playing media
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the cached view reference was cleared, as after
                    // playTrackAt or onStop.
                    if (trackTitleView == null) setTrackTitleText(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // programmatic progress updates from the updater pass fromUser false and
                        // are ignored.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The play and pause buttons follow the service's playing state whenever the bar
                // is bound.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A running service still counts as not running unless it plays this playlist, so the play
     * button shows while another playlist plays.
     */
    private void updatePlayPauseButtons(boolean running) {
        running = running && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (running) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (running) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Refuses without mounted external storage, for live streams, and for ringtones on a device
     * without a phone radio, each with its own toast. Otherwise it starts SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setAsSystemSound(int index, int type) {
        boolean doAction = true;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // the SetRingtoneService requires a mounted data store
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            doAction = false;
        }
        if (doAction) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    // the selected item could not be found in the current playlist
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // there is no playlist loaded
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Before Android M, write-settings access needs no runtime grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The type and index are stored first so they survive the trip to the system settings screen.
     * OK opens that screen with request code 50; the negative button or cancelling the dialog
     * drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showRetryDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The ringtone type (1, 2 or 3) doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type. When storage permission is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestSetRingtonePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check whether we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user, then retry the request
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for the permission
                                ActivityCompat.requestPermissions(Audio265967.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showRetryDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // just ask for the permission
                ActivityCompat.requestPermissions(Audio265967.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // write access has been previously granted
            switch (ringtoneType) {
                case 1: {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } break;

                case 2: {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case 3: {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showRetryDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The manager is first given a playlist built with only path, modes and class name; the intent
     * then supplies the four resource arrays to expand, the file to save to and the
     * save-after-expanding flag. The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265967_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265967/playlist_748421_540217_265967";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio265967_PlaylistManager.setCurrentPlaylist(expander.build());
        // the playlist manager expands the track string-array resources
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265967_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265967_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265967_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265967_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265967_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /** Rebuilds the options menu, so it follows the track info being shown. */
    void updateOptionsMenu() {
        // Invalidating makes the system call onCreateOptionsMenu and onPrepareOptionsMenu again.
        supportInvalidateOptionsMenu();
    }

    /**
     * Collapses the refresh action view if the item exists and drops any deferred request, so a
     * later onCreateOptionsMenu does not show progress again.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without the refresh item yet, the request is remembered and onCreateOptionsMenu carries it
     * out once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // endregion


}
