/*
 * An activity that shows one playlist in a RecyclerView above a strip of play, pause, previous,
 * next, shuffle and repeat controls, and drives playback through a bound AudioService. Commands go
 * to the service as startService intents built from its action strings. State comes back through a
 * broadcast receiver that is registered in onStart and unregistered in onStop, and the service
 * binding follows the same start and stop pair. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by Audio265964_PlaylistManager, which hands lists over
 * through a static field and reports results as broadcasts. Row context menus open a two-dialog
 * track-info flow, run the permission chain that ends in SetRingtoneService, and manage cache
 * downloads. Shuffle and repeat modes are kept in SharedPreferences, which every later read treats
 * as the source of truth.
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
 * Receives button clicks through View.OnClickListener, and row taps and row context-menu requests
 * from PlaylistAdapter. Both adapter callbacks pass the row position, which is also the index into
 * playlist, so the list shown and the playlist held here must stay in step.
 */
public class Audio265964 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Sent as the FILENAME extra on every LOAD, SAVE and EXPAND request, so all three playlist
     * manager actions read and write the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio265964_playlist.json";

    /**
     * Set true in cacheConnection.onServiceConnected and false in its onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    /**
     * Taken from the binder when audioConnection connects and set to null in onDestroy; until then
     * it is null, and nearly every method checks it before sending a command or reading state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    /**
     * The activity's own list. It is replaced by the service's instance when both are the same
     * playlist (onServiceConnected), and by the manager's list when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true, the list
     * is saved in onStop, may be reloaded or re-expanded in onRestart, and keeps the refresh menu
     * action.
     */
    private boolean playlistExpandable;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * serviceBindRequested turns true as soon as bindService is called, and serviceBound only once
     * the connection arrives. onStart checks both so it does not bind twice, and onStop unbinds
     * when either is set, even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Cleared in onCreate. When true, the next onServiceConnected or refreshPlaylistView starts
     * track 0 and then clears it again.
     */
    private boolean pendingTrackStart;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and put back on the
     * title view in onCreate.
     */
    private String statusText;

    /**
     * Flipped by every blinker tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Used by the track-info task callbacks to post dialog removal and dialog display back to this
     * handler's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled on each row, so a cancel ends
     * the cache scan early.
     */
    private CacheRefreshTask cacheRefreshTask;
    private CacheLoadTask cacheRequest;

    private View trackInfoView;
    /**
     * True while track-info dialog 2 is on screen. It is cleared by the dialog's OK button and by
     * cancelling it, and it is saved so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status that showTrackInfo builds from the TrackInfo2 fields; an
     * empty string hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog posts it back after layout.
     */
    int trackInfoScrollY;
    /**
     * The fetch currently running for dialog 3. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info dialog 3 is fetching. It is saved as a Parcelable, and a non-null value
     * restored in onCreate forces an immediate playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last live stream whose metadata fetch failed or came back empty. isNewBadHtml
     * compares against it so the same URL is not fetched again. It is read and written from task
     * callbacks as well as from the UI code.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, set only when the options menu keeps that item.
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu replays the
     * animation and the flag is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved in the instance state.
     */
    private boolean refreshActionPending;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick shuffle or repeat toggles replace the shown text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Passed to ShareTextHelper.getDefaultText to build the share text when no track text is
     * available.
     */
    int fallbackSourceId = -1;
    /**
     * Starting values only; applyThemeColors in onCreate replaces both colors before any indicator
     * is drawn.
     */
    private int accentColor = -536870913;
    private int normalColor = -536870913;
    /**
     * Permission flow state: 1 ringtone, 2 notification, 3 alarm, with -1 meaning none. The type
     * also serves as the runtime-permission request code, and both fields are reset to -1 once a
     * flow ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * These flags gate both the context-menu entries and the matching handlers in
     * onContextItemSelected. shareOptionEnabled gates the toolbar share item instead.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private static boolean sDefaultFlag = true;
    /**
     * The swatch fill color from onToolbarSwatchReady, also used as the controls strip background.
     */
    private int toolbarColor;

    // Toggles the elapsed time display on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Does nothing until currentTimeView has been looked up. It applies the current
        // blinkVisible value and then flips it, so two ticks give one visible and one invisible
        // phase.
        public void run()
        {
            if (currentTimeView != null)
            {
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
     * Encodes the action in the group id and the row position in the item id: group 6 is track
     * info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes the
     * same pair.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An unknown position adds nothing, so the menu stays empty.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            final AudioItem audioItem = playlist.getItem(position);

            // A null item still gets the sound and share entries under a generic header; only the
            // track-info entry needs an item.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs a phone radio; hasTelephony treats a missing
            // TelephonyManager as present.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as the -1 RecyclerView gives for a row that is no longer
        // bound, is ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio265964_activity_title);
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
        // Names of the activities that can act as this screen's parent, read from a string-array
        // resource.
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Checks each playlist row against the cache service on a background thread and reports
     * whether any entry changed. The activity field must be set before execute, because
     * doInBackground reads playlist, cacheService and audioService through it.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio265964 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // A downloaded flag survives only when the download check is on and the file
                // exists. For example, with keepCache false every downloaded entry is reset; with
                // it true, only entries whose file is missing are reset.
                final boolean keepCache = CacheSettings.isDownloadCheckEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem audioItem;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;
                boolean isPlayingThisPlaylist = false;
                boolean isCurrent = false;
                String mediaUri;
                int playlistSize;
                int trackIndex;

                if (activity.audioService != null)
                {
                    // When the service plays another list, every row is compared against
                    // AudioItem.empty() rather than the service's track.
                    isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    currentItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    playlistSize = activity.playlist.size();

                    // Checks isCancelled on each row so onStop's cancel stops the loop between
                    // rows.
                    for (trackIndex = 0; (trackIndex < playlistSize) && !isCancelled(); trackIndex++)
                    {
                        audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            mediaUri = audioItem.url;
                            isCurrent = audioItem.isSameTrack(currentItem);

                            if (activity.cacheService.contains(mediaUri))
                            {
                                cacheItem = activity.cacheService.getItem(mediaUri);

                                if (cacheItem.downloaded && !(keepCache && activity.hasCachedFile(mediaUri)))
                                {
                                    activity.cacheService.setDownloaded(mediaUri, false);
                                    changed = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued entries are downloaded without autoplay, the same call as
                                // the "download only" menu action, but live or non-downloadable
                                // items stay queued.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isPlayingThisPlaylist || !isCurrent))
                                {
                                    activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's status is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the row as it is.
                            if (isPlayingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound only the downloaded-file check runs, because no row
                    // can be current.
                    playlistSize = activity.playlist.size();

                    for (trackIndex = 0; (trackIndex < playlistSize) && !isCancelled(); trackIndex++)
                    {
                        audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            mediaUri = audioItem.url;

                            if (activity.cacheService.contains(mediaUri) && activity.cacheService.getItem(mediaUri).downloaded
                                    && !(keepCache && activity.hasCachedFile(mediaUri)))
                            {
                                activity.cacheService.setDownloaded(mediaUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean is read back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The binding opened in onStart and in playTrackAt. On connect it syncs the seek bar, blink
     * state, playlist and mode indicators with the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be the app's ServiceBinder; the service instance is read from its
            // serviceReference.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // Restarts the blinking time display when the activity reconnects to a paused service.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // setAutoPlay(false) hands the list over without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both hold the same playlist, the service's instance is adopted so both
                    // sides share one current index and state, and the adapter is pointed at it. A
                    // different, non-empty service list is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A play request made before the service connected is carried out here with track
                // 0.
                if (pendingTrackStart)
                {
                    playTrackAt(0);
                    pendingTrackStart = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it switches the service to this screen's own
     * cache file, so entries from other screens are not mixed in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio265964_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Drops the pending cache request along with the binding.
            cacheRequest = null;
        }
    };

    /**
     * Turns a RingtoneManager TYPE_* value into the user-facing label used in setItemAsSound's
     * error toasts; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 50 is the request code requestWriteSettingsAndSet uses to open the system write-settings
        // screen. On return, a granted permission continues to the storage-permission step with
        // the stored type and row, and a refusal clears both.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.pause:

                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case R.id.play:

                    if (audioService != null)
                    {
                        // The service is given this playlist before the play intent, so the
                        // TRACK_INDEX extra indexes the list the user sees. The index is the
                        // playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.stop:

                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                case R.id.prev:

                    // When the service plays this list it moves the track itself. Otherwise only
                    // the local current index moves and the list is redrawn so its highlight
                    // follows, without starting playback.
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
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

                    break;

                case R.id.next:

                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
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

                    break;

                case R.id.indicator_shuffle:

                    // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:

                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; for example, a tap while
                    // repeating one track switches to repeating all tracks.
                    switch (repeatMode)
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

                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // Every recognised group counts as handled even when its checks skip the action; only an
        // item id of -1 or an unknown group goes to the superclass.
        boolean handled = true;
        boolean doSuperCall = false;
        // The item id is the row position set in onCreateItemContextMenu.
        final int position = item.getItemId();

        if (position != -1)
        {
            final int groupId = item.getGroupId();

            switch (groupId)
            {
                case 1:

                    // Ringtone
                    if (ringtoneMenuEnabled)
                    {
                        // Setting a sound needs two grants in turn: write-settings (checked only
                        // on API 23 and later) and then external-storage write, before
                        // setItemAsSound starts SetRingtoneService.
                        if (canWriteSettings())
                        {
                            setSoundWithStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }

                    break;

                case 2:

                    // Notification
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }

                    break;

                case 3:

                    // Alarm
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }

                    break;

                case 4:
                {
                    // Share
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(position);

                            if (item1 != null)
                            {
                                String textToShare = buildNowPlayingText(item1);

                                // buildNowPlayingText returns "" when the item has neither title
                                // nor URL, so the default share text is used instead.
                                if (textToShare.length() == 0)
                                {
                                    textToShare = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackSourceId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }
                // Only records the item and shows progress dialog 3; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:
                {
                    // Track Info
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            item2.source.isLive();
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Live streams and non-downloadable items are skipped. With a bound cache service
                // the download is requested directly; otherwise an intent starts AudioCacheService
                // with the URL and the AUTOPLAY flag.
                case 11:
                {
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null)
                        {
                            if (item3.isDownloadable())
                            {
                                boolean isLiveStream3 = item3.source.isLive();
                                if (!isLiveStream3)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(item3.url, false, true);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item3.url);
                                        intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    getAudioEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }
                // The same as group 11, but with autoplay off on both paths.
                case 12:
                {
                    // Download only
                    if (playlist != null)
                    {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null)
                        {
                            if (item3.isDownloadable())
                            {
                                boolean isLiveStream3 = item3.source.isLive();
                                if (!isLiveStream3)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(item3.url, false, false);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item3.url);
                                        intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancel download
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null)
                        {
                            cacheService.cancelDownload(item3.url);
                        }
                    }
                    break;
                }
                case 14:
                {
                    // Groups 14 and 15 both play the chosen row through playTrackAt.
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // Pause the current track
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17:
                {
                    // Stop the current track
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18:
                {
                    // Reset play position
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean handled18;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // setAutoPlay(false) is set before the seek so that rewinding
                            // does not also start playback.
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setPosition(playlist.getUrl(position), 0);
                            }

                            handled18 = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUrl(position), 0);
                            handled18 = true;
                        }
                        else
                        {
                            handled18 = false;
                        }

                        if (handled18)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Delete from cache
                    if (playlist != null)
                    {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(item3.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item3.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    doSuperCall = true;
                    break;
                }
            }
        }
        else
        {
            doSuperCall = true;
        }

        if (doSuperCall)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Builds the controls, restores saved dialog and refresh state, then either builds the
        // playlist from resources or asks the playlist manager for it, unless the manager is
        // already busy.
        super.onCreate(savedInstanceState);

        // Set up toolbar
        setToolbarTitle(R.string.Audio265964_activity_title);

        // Set up the button handlers.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its layout gives it.
            controlsStub.setInflatedId(-1);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up, so existing references are reused.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip remeasuring itself when adapter contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needsExpanding = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending fetch forces the playlist load below to use a maximum age of 0.
            if (pendingTrackInfoItem != null)
            {
                needsExpanding = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreation never carries over a queued start request.
        pendingTrackStart = false;

        // If the manager is not already loading or expanding, the playlist source is chosen here.
        // Expandable lists are loaded from the saved file with a maximum age of 0 when dialog
        // state was restored, otherwise 24·60·60·1000 = 86,400,000 ms (one day). Other lists are
        // built at once from the resource arrays.
        if (!Audio265964_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265964_track_types, R.array.Audio265964_track_files);

            if (playlistExpandable)
            {
                refreshActionPending = true;
                loadPlaylistIfStale((showingTrackInfo || needsExpanding)? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265964/playlist_748421_540217_265964";

                final Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio265964_track_files,
                                                                                         R.array.Audio265964_track_titles,
                                                                                         R.array.Audio265964_track_descriptions,
                                                                                         R.array.Audio265964_track_types);
                // The built list takes its shuffle and repeat modes from the stored preferences.
                loadedExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy the running job is left alone. Only a fresh start
            // recomputes expandability, and the refresh animation resumes if an expand is in
            // progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio265964_track_types, R.array.Audio265964_track_files);
                refreshActionPending = playlistExpandable;
            }

            if (Audio265964_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Managed dialogs: id 2 shows the collected track info and id 3 is the indeterminate
        // progress dialog shown while it is fetched.
        Dialog dialog;

        if (id == 2)
        {
            // Special dialog for showing track info.
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // child views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            final Dialog textDialog = new android.support.v7.app.AlertDialog.Builder(this)
                                        .setCancelable(true)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                // OK and cancel both clear showingTrackInfo, so the
                                                // dialog is not refilled or restored after
                                                // recreation.
                                                showingTrackInfo = false;
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface arg0)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            dialog = textDialog;
        }
        else if (id == 3)
        {
            // Progress dialog while the track info is being fetched.
            final ProgressDialog progressDialog;
            dialog = progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                // Cancelling mid-fetch cancels the task, forgets the item and removes dialog 3, so
                // the next showDialog(3) creates a fresh dialog and onPrepareDialog starts a new
                // fetch. Nothing happens if no task is running.
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        Audio265964.this.removeDialog(3);
                    }
                }
            });
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as a toolbar action with the share icon;
        // otherwise it is removed.
        if (shareOptionEnabled)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and an animation requested before
        // the menu existed starts now.
        if (refreshActionPending)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending)
            {
                startRefreshAnimation();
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
        // Unbinding happens in onStop; here only the info fetch is cancelled and the references
        // are dropped.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        // mainHandled false passes the item on to the superclass: the default case, the repeat
        // items when there is no playlist, and the shuffle items after the mode has been set.
        boolean handled = false;
        boolean mainHandled = true;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:

                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                // The scroll position is saved first so refreshPlaylistView can scroll back to it
                // after the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    mainHandled = false;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    mainHandled = false;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    mainHandled = false;
                }

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                mainHandled = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                mainHandled = false;
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.share:
            {
                String nowPlaying = "";

                // The service's title is used unless it is the no_track placeholder, and the URL
                // is appended when the item shows it. For example, title "Song" with a shown URL
                // gives the listening_to text for "Song", then a space and the URL.
                if ((audioService != null) && audioService.hasTrack())
                {
                    final String nowPlayingText = audioService.getTrackTitle();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.showsUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the default share text when neither source gave any text.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackSourceId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }

            default:

                mainHandled = false;
        }

        if (mainHandled)
        {
            handled = true;
        }
        else
        {
            handled = handled || super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position, playback state and current index are written to preferences each
        // time the activity leaves the foreground.
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Fills dialog 2 from the trackInfo fields; for dialog 3, starts the fetch that will later
        // open dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Only filled while showingTrackInfo is true, so a dialog restored after OK or cancel
            // is not refilled.
            if (showingTrackInfo && (trackInfoView != null))
            {
                final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                final View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, separator line and text are shown or hidden together; a
                // null or empty string hides all three.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                final View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                final View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastSeparator != null)
                    {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (shoutcastSeparator != null)
                    {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The callbacks keep this local copy, so they still have the item after cancel or
            // onDestroy clears the field.
            final AudioItem localCopy = pendingTrackInfoItem;

            if (localCopy != null)
            {
                if (localCopy.source.isLive())
                {
                    // Live streams fetch stream metadata through MetadataTask, unless this URL was
                    // already recorded as bad, in which case the dialog opens at once with an
                    // empty TrackInfo2.
                    if (isNewBadHtml(localCopy.url))
                    {
                        pendingTrackInfoItem = localCopy;

                        TaskCallback<TrackInfo2> adapter1 = new TaskCallback<TrackInfo2>()
                        {
                            @Override
                            public void onTaskComplete(final TrackInfo2 theTrackInfo)
                            {
                                trackInfoTask = null;
                                showTrackInfo(localCopy, theTrackInfo);
                            }

                            // A failed fetch records the URL as bad, so reopening info for the
                            // same stream skips the network, and dialog 3 is removed on the
                            // handler's thread.
                            public void onError(final Exception theException)
                            {
                                trackInfoTask = null;
                                lastBadHtml = localCopy.url;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Audio265964.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        final MetadataTask metadataTask = new MetadataTask(adapter1);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{localCopy.url});
                    }
                    else
                    {
                        showTrackInfo(localCopy, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Non-live items have their tags read either from the bundled asset or from
                    // the remote URL, and both paths share the same callback.
                    pendingTrackInfoItem = localCopy;

                    // The tags are shown by the screen's track info callback.
                    TaskCallback<AudioItem> adapter2 = new TaskCallback<AudioItem>()
                    {
                        @Override
                        public void onTaskComplete(final AudioItem tags)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            new TrackInfoCallbackListener(Audio265964.this, localCopy).onTaskComplete(tags);
                        }

                        public void onError(final Exception theException)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        Audio265964.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    if (localCopy.isAsset())
                    {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(adapter2);
                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = localCopy.url;
                            final String folder = (playlist != null) ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder; for example folder
                            // "music" and url "a.mp3" open "music/a.mp3".
                            if ((folder != null) && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (final IOException ioException)
                        {
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        Audio265964.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(adapter2);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{localCopy.url});
                    }
                }
            }
            else
            {
                // No pending item, for example after cancelling, so the dialog is only removed,
                // posted so it happens after this prepare call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is shown.
        final MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);

        if (shuffleOption != null)
        {
            final SubMenu shuffleMenu = shuffleOption.getSubMenu();

            if (shuffleMenu != null)
            {
                final Playlist.ShuffleMode mode = this.getShuffleMode();
                final int shuffleOptionId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem checkedItem = shuffleMenu.findItem(shuffleOptionId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeOption = menu.findItem(R.id.repeat_mode);

        if (repeatModeOption != null)
        {
            final SubMenu repeatMenu = repeatModeOption.getSubMenu();

            if (repeatMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                final MenuItem checkedItem = repeatMenu.findItem(repeatItemId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Request codes 1–3 are the sound types used by setSoundWithStoragePermission. A grant
        // sets the stored row as that sound.
        switch (requestCode)
        {
            case 1:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted, denied or unrelated, so a later flow starts from
        // none.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart: a manager status of EXPANDED expands
        // again, and SAVED reloads the file only if it is older than one day.
        if (playlistExpandable)
        {
            AdManager.resume();
            final PlaylistStatus status = Audio265964_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing, so a hidden dialog
        // restores at the top.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a changed player type preference takes effect when the screen
        // returns.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start/stop cycle; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if ((!serviceBound) && !serviceBindRequested)
        {
            serviceBindRequested = true;
            final Intent audioServiceIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when it is null, and onStop unregisters and
        // clears all three, so each is registered at most once per cycle.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio265964_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even when only the request was made, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next updateSeekBar looks them up again and rewrites the
        // title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int fillColor, final int swatchTextColor)
    {
        // -1 means there is no fill color; the text color is still passed on, and -1 there makes
        // applyThemeColors use the theme.
        if (fillColor != -1)
        {
            toolbarColor = fillColor;
            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.action.SAVE", null, Audio265964.this, Audio265964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list is handed to the manager through its static setter before the SAVE intent is
        // started, so the service can pick it up.
        Audio265964_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    void refreshPlaylistView()
    {
        // Creates the adapter on first use and later only swaps its list, then scrolls to the
        // position stored by saveListPosition (0 if none).
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio265964));
            }
            else
            {
                final PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (plAdapter != null)
                {
                    plAdapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                final int positionIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(positionIndex);
                }
            }

            // A queued start plays track 0 only if the service is stopped, or paused on a
            // different list; otherwise playback is left alone and the request is dropped.
            if (pendingTrackStart && (playlist != null) && (audioService != null))
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }

                pendingTrackStart = false;
            }
        }
    }

    private void loadPlaylistIfStale(long fileStaleTimeout)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list from resources.
        final Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.action.LOAD", null, Audio265964.this, Audio265964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", fileStaleTimeout);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // Hands the manager an empty list carrying path, source, modes and class name through its
        // static setter, plus the resource array ids to fill it. SAVE_AFTER_EXPANDING asks it to
        // save the result, and the answer comes as PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265964_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265964/playlist_748421_540217_265964";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio265964_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265964_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265964_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265964_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265964_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private String buildNowPlayingText(final AudioItem audioItem)
    {
        // Formats the title with whichever of artist, album and year are non-empty, then adds the
        // URL when the item shows it. For example, title "Song", artist "A", no album, year "1999"
        // gives "Song (A, 1999)" inside the listening_to text. With no title the URL alone is
        // used, and with neither the result is "" so callers can substitute a default.
        String nowPlaying = "";

        if (audioItem != null)
        {
            nowPlaying = audioItem.title;

            if ((nowPlaying != null) && (nowPlaying.length() > 0))
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                final boolean hasLink = audioItem.showsUrl();

                if (hasLink)
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.url;
                }
            }
            else
            {
                nowPlaying = audioItem.url;

                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = "";
                }
                else
                {
                    nowPlaying = audioItem.url;
                }
            }
        }

        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private static String formatTime(int msec)
    {
        // Delegates to TimeFormatter; the -1 "unknown" positions are handled by the callers before
        // they get here.
        return TimeFormatter.format(msec);
    }

    private void setCurrentTimeText(final String timeText)
    {
        // Views are looked up lazily, since onStop clears some of these references.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // The task fields are cleared at once; the dialog work is posted to the handler so it runs
        // on its thread even when called from a task callback.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    Audio265964.this.removeDialog(3);
                    final String lineSep = System.getProperty("line.separator");

                    // Without metadata, compared by reference to TrackInfo2.empty(), only the item
                    // title is shown. Otherwise the song title follows after a blank line, and the
                    // status lists online or offline, listeners, peak, maximum and bitrate on
                    // separate lines.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = (trackInfo.online != 0) ? getString(R.string.metadata_status_online)
                                                                     : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSep
                                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                                + lineSep
                                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep
                                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep
                                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Artist, album and year are blanked, so those sections of dialog 2 are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result is recorded as bad too, so the next request for this stream
                    // skips the fetch.
                    if (isNewBadHtml(audioItem.url) && (trackInfo == null || trackInfo == TrackInfo2.empty()))
                    {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    private boolean isNewBadHtml(final String htmlUrlString)
    {
        // A null URL is never new, so a live item with no URL opens the dialog without a fetch.
        return (htmlUrlString != null) && !htmlUrlString.equals(lastBadHtml);
    }

    private boolean hasCachedFile(final String uri)
    {
        // False without a cache service or with an empty URI; otherwise it checks that the file at
        // the cache service's path exists.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }

    // Brings the service's playlist state (current track, playback state) over to the newly loaded playlist.
    private void syncPlaylistWithService(final Playlist newPlaylist)
    {
        // When the service's list already matches the current one, only the playback state is
        // copied. If the service plays some other playlist, the method returns without handing
        // anything over. Otherwise the service's current track is located in the new list and the
        // list is handed to the service.
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // If the service's stored index no longer points at its current item, the new
                    // list is searched for the item, then for its URL. For example, a track moved
                    // from index 3 to 5 is found at 5 and becomes current there.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking()
    {
        // Called when playback pauses, so the elapsed time blinks.
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Leaves the time view visible, so a stop during an invisible phase does not hide it.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Moves the bar back to 0 and shows "0:00" after playback stops.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                // Music events
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action))
                {
                    final String playbackStateStr = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

                    // The STATE extra is the name of an AudioService.PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(playbackStateStr))
                    {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the position to 0.
                        case Preparing:

                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;

                        case Playing:

                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused switches back to the play button and starts the blinking time
                        // display.
                        case Paused:

                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:

                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Stop clears the title unless it already shows the no_track
                            // placeholder.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        default:

                            break;
                    }

                    // The list is redrawn after every state change so row status icons follow
                    // playback.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Positions arrive in milliseconds and are ignored until the seek bar has been
                    // looked up.
                    if (seekBar != null)
                    {
                        final int currentPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String newText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track placeholder, and while the service is stopped
                    // any other text is blanked unless the placeholder is already shown.
                    if ((newText == null) || (newText.length() == 0))
                    {
                        newText = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                newText = "";
                            }
                        }
                    }

                    setTrackTitle(newText);
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to update here.
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
                {
                    final String errorText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");

                    if (errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result and error broadcasts; neither result triggers
     * any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Neither result needs any handling here.
            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: adopts loaded or expanded lists, expands when
     * loading failed, and stops the refresh animation when expanding ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old list before it is replaced. It stays true when the
                // service has no list, and is false when there is no service or it plays a
                // different list.
                boolean samePlaylist = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio265964_PlaylistManager.getPlaylist();

                if (updatedPlaylist != null)
                {
                    // The manager's list is adopted with the modes stored in preferences, synced
                    // with the service, shown, saved, and handed back to the service if it was
                    // playing this list.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the seek bar and blinking are brought back in line with the
                    // service.
                    updateSeekBar();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the list from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio265964_PlaylistManager.getPlaylist();

                // As for a loaded list, but without saving, because the EXPAND request already
                // asked the manager to save.
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.mivorio.dev540217.app748421.Audio265964.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusStr = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // The STATUS extra must be a PlaylistStatus name. valueOf throws
                    // otherwise.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    // Only a failed expand needs a reaction; the refresh animation stops, and
                    // other error states are ignored.
                    switch (status)
                    {
                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;

                        default:

                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles no actions.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both sides exist and the service holds the same playlist as this screen.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Below API 23 writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void setItemAsSound(final int position, final int soundType)
    {
        // External storage must be mounted. Live streams and ringtones on devices without a phone
        // radio are refused with a toast; otherwise SetRingtoneService receives the item, the
        // playlist folder and the sound type.
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        final String typeText = getSoundTypeName(soundType);
                        final String formattedText = getString(R.string.unable_to_set_live_stream, typeText);
                        Toast.makeText(Audio265964.this, formattedText, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio265964.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio265964.this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio265964.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio265964.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String typeText = getSoundTypeName(soundType);
            final String formattedText = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(Audio265964.this, formattedText, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsAndSet(final int requestType, final int position)
    {
        // The type and row are stored before asking, so onActivityResult can continue after the
        // system settings screen returns.
        pendingPermissionType = requestType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_NEGATIVE:

                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case Dialog.BUTTON_POSITIVE:

                        // Opens the write-settings page for this package with request code 50;
                        // onActivityResult resumes the flow.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        startActivityForResult(intent, 50);
                        break;

                    default:

                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private static String getAudioEventName()
    {
        // Always returns "audio_event".
        String typeName = "Audio";

        return typeName.toLowerCase() + "_event";
    }

    private void setSoundWithStoragePermission(final int requestType, final int position)
    {
        // Stored first because the grant may arrive later in onRequestPermissionsResult, which
        // reads both fields.
        pendingPermissionType = requestType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, a confirmation dialog comes first; OK then
            // requests the permission with the stored type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:

                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio265964.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:

                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The sound type doubles as the request code, and onRequestPermissionsResult maps
                // 1, 2 and 3 back to RingtoneManager types.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Permission is already held, so the sound is set at once and the pending state
            // cleared.
            switch (requestType)
            {
                case 1:
                {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call, because onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Enabled only while the service plays this list. The bar's maximum is the track
            // duration, and a position or duration of -1 shows "0:00".
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    final int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalDuration = audioService.getDuration();

                    if (totalDuration != -1)
                    {
                        setTotalTimeText(formatTime(totalDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater first runs one second later and then
                    // reschedules itself.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only drags by the user seek, and only while the service plays this list;
                        // the time label follows the drag either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });

                // Chooses between the play and pause buttons from the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        // Moves the bar every second and stops rescheduling as soon as the service reports it is
        // not playing. A position of -1 is shown as "0:00".
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shuffles the local list and the service's list. When both are the same object, as after
     * onServiceConnected adopts it, hasSameTracks is true and the list is not shuffled a second
     * time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        // The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it back. The menu
        // passes a null message, so no toast is shown.
        boolean reshuffle = false;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    reshuffle = !servicePlaylist.hasSameTracks(playlist);
                }
                else
                {
                    reshuffle = true;
                }

                if (reshuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences activityPrefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);

        if (activityPrefs != null)
        {
            final SharedPreferences.Editor prefsEditor = activityPrefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // The service gets the mode through its setter and the local list through its field, so
        // both agree, and REPEAT_MODE stores it for getRepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        final SharedPreferences activityPrefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);

        if (activityPrefs != null)
        {
            final SharedPreferences.Editor prefsEditor = activityPrefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored name is read back with valueOf; when nothing is stored, SEQUENTIAL is the
        // default.
        Playlist.ShuffleMode mode = null;

        final SharedPreferences activityPrefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);

        if (activityPrefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(activityPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode()
    {
        // Like getShuffleMode, with OFF as the stored default.
        Playlist.RepeatMode mode = null;

        final SharedPreferences activityPrefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);

        if (activityPrefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(activityPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void showToast(final String message)
    {
        // Empty or null messages show nothing; otherwise the single reused toast shows the new
        // text.
        if ((message != null) && (message.length() > 0))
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

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        // OFF uses the plain repeat icon in normalColor; ONE_TRACK uses the repeat-one icon and
        // ALL_TRACKS the plain icon, both in accentColor.
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE only recolors the icon to the accent color; SEQUENTIAL resets the shuffle icon
        // to normalColor.
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is kept in refreshProgressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }

    /** The track info dialog opens at its top. */
    static void prepareTrackInfoDialog(final Audio265964 owner)
    {
        // The next prepare of dialog 2 therefore scrolls to the top.
        owner.trackInfoScrollY = 0;
    }

    void stopRefreshAnimation()
    {
        // The pending flag is cleared even when no menu item exists, so a later
        // onCreateOptionsMenu does not restart the animation.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressPending = false;
    }

    private void playTrackAt(final int position)
    {
        // The local current index moves even when nothing is played, for example when the service
        // is not yet bound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem clickedItem = null;

        if (adapter != null)
        {
            clickedItem = (AudioItem)adapter.getItem(position);
        }

        // Plays only when the adapter returns an item for the row and the service is connected.
        // The service gets this list first, then a play intent with the row index.
        if ((clickedItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio265964.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the reference makes updateSeekBar look the view up again and write the new
            // title.
            trackTitleView = null;

            // If the connection is not up yet, the play intent is also used to bind;
            // onServiceConnected then updates the seek bar.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void applyThemeColors(final int textColor)
    {
        // -1 takes the accent from the toolbar theme's primary color; any other value is used
        // directly as the accent.
        if (textColor == -1)
        {
            final int themeId = ThemeUtils.getAttrResourceId(Audio265964.this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio265964.this, themeId));
            }
        }
        else
        {
            accentColor = textColor;
        }

        // normalColor is the theme's secondary color derived from the accent, or the accent itself
        // when no toolbar theme attribute is set. Shuffle and repeat use normalColor, and every
        // other control uses the accent.
        normalColor = accentColor;
        final int themeId = ThemeUtils.getAttrResourceId(Audio265964.this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio265964.this, themeId), accentColor);
        }

        final ImageView playIndicator = (ImageView)findViewById(R.id.play);

        if (playIndicator != null)
        {
            playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);

        if (pauseIndicator != null)
        {
            pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        final TextView trackTime = (TextView)findViewById(R.id.time_current);

        if (trackTime != null)
        {
            trackTime.setTextColor(accentColor);
        }

        ImageView controlButton = (ImageView)findViewById(R.id.prev);

        if (controlButton != null)
        {
            controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)findViewById(R.id.next);

        if (controlButton != null)
        {
            controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (controlButton != null)
        {
            controlButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (controlButton != null)
        {
            controlButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);

        if (timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which argument; the
        // cancel listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Pause is shown only while playing and only when the service is playing this list;
        // otherwise play is shown, so exactly one button is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == -1)
            {
                firstPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);

                    // The playback state name and current index are stored together with the
                    // scroll position.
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
}
