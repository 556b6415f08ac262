/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives a bound AudioService by
 * sending it play, pause, stop, previous and next action intents. The playlist is either built at
 * once from resource arrays or, when those arrays mark it expandable, loaded, expanded and saved
 * by Audio265931_PlaylistManager, whose results come back as broadcasts. onStart binds the service
 * and registers three receivers, and onStop undoes both. Once connected, the service's playlist is
 * adopted when it is the same one, and broadcasts plus a one-second runnable keep the seek bar,
 * title and buttons current. Shuffle and repeat modes live in shared preferences, and a per-track
 * context menu opens track info, sound setting, sharing and cache actions.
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
 * Acts as its own click, item-click and context-menu listener, so the PlaylistAdapter built in
 * refreshAdapter receives this activity three times and every list and button event lands in
 * methods of this class.
 */
public class Audio265931 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and by the service's own object on connect when both are the same playlist; many
     * methods treat null as no playlist yet and show an error toast or do nothing.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Cached seek bar; onStop clears it and updateSeekBar looks it up again on every call, so the
     * cached copy is only as old as the last update.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared after a new track is started in playTrack and in onStop; while it is null,
     * updateSeekBar takes the title from the service again instead of keeping the old text.
     */
    private TextView titleView;
    /**
     * Cached because updatePlayPauseButtons swaps the visibility of play and pause; each is looked
     * up lazily when still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Text last put on the track title view. It is saved in the instance state and compared
     * against the no_track string to decide whether a stop or a stopped service should blank the
     * title.
     */
    private String statusText;
    /**
     * Reference taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so each use checks it; onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so start and stop stay
     * paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection. While cacheService is null, the cache download and delete menu
     * actions fall back to intents sent to AudioCacheService, and cancelling is not possible.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoadTask pendingLoad;
    /**
     * Background cache-state reconciliation; cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) rather than
     * being built directly from resources. It is saved in the instance state and checked in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once, either when refreshAdapter finds the service
     * stopped or paused elsewhere, or when the service connects; it is reset afterwards, and
     * onCreate starts it at false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Pending permission request, -1 for none. pendingRequestCode holds one of the
     * REQUEST_WRITE_STORAGE_FOR_* codes and pendingRingtoneType holds the list position of the
     * chosen track, not a RingtoneManager type; both survive the trip to the settings screen or
     * the permission prompt and are reset to -1 when that ends.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Single reused toast, so quick repeated mode changes replace the visible text rather than
     * queueing another toast each time.
     */
    private Toast toast = null;
    /**
     * Default tint until applyThemeColors replaces both; the primary color marks the transport
     * controls and active indicators, the secondary color inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set in onServiceConnected; serviceStarting marks a bind request that has
     * been sent. onStart binds only when both are false, and onStop unbinds when either is true
     * and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches. Each one both hides its context menu entry in onCreateItemContextMenu and
     * blocks the matching branch in onContextItemSelected; the ringtone entry also needs a phone
     * radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share action is kept; when false onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A swatch color of -1 means none, so the footer keeps its background; applyThemeColors
        // still runs with textColor, and a textColor of -1 makes it fall back to the toolbar
        // theme's primary color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty override, so the base class's onUserLeaveHint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track-info lookup state and a few UI flags go into the bundle; the playlist
        // itself is not written here and is rebuilt or reloaded in onCreate.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(STATE_KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise no offset is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        
        // These strings may be null; the bundle keeps the null and onPrepareDialog treats null the
        // same as empty, hiding the section.
        outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265931_activity_title);
        
        // Replaces the ViewStub with the music_controls layout. NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button routes to onClick; the lookups are guarded because a
        // button may be cached already or absent from the layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size, so the frequent notifyDataSetChanged calls do not relayout the surrounding views.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // hadTrackInfoItem is true when a lookup was in flight at save time (gettingTrackInfoItem
        // came back) or the track info dialog was showing; it then makes the load below use a max
        // age of 0.
        boolean hadTrackInfoItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD7_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            hadTrackInfoItem = gettingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLLY, 0);
            
            // The restored status text goes straight back onto the title so it survives rotation
            // before the service reports anything.
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) { setTitleText(statusText); }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);

        }
        
        pendingPlaylistRefresh = false;
        // When the manager is not already loading or expanding, the track-type and file arrays
        // decide the path: an expandable playlist is requested from the manager, otherwise it is
        // built here synchronously.
        if (!Audio265931_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio265931_track_types, R.array.Audio265931_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a day-old playlist is reloaded unless track info is being shown
                long maxAgeMillis = (!showingTrackInfo && !hadTrackInfoItem) ? 86400000L : 0L;
                // Example: a first launch with no dialog passes 86400000 ms, which is 24 hours.
                // The limit reaches the manager as MAX_AGE_MILLISECS, and the answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an expansion.
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // Non-expandable path: the builder reads files, titles, descriptions and types
                // from the resource arrays, takes shuffle and repeat modes from preferences, and
                // refreshAdapter shows the result at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265931/playlist_748421_540217_265931";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio265931_track_files,
                        R.array.Audio265931_track_titles,
                        R.array.Audio265931_track_descriptions,
                        R.array.Audio265931_track_types);
                resourceExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadPlaylistMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // A load or expansion from an earlier instance is still running, so nothing is
            // requested again. The flags are recomputed only on a fresh start because a restored
            // bundle already carries them, and the spinner restarts only while expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio265931_track_types, R.array.Audio265931_track_files);
            }
            if (Audio265931_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // The current display rotation is recorded in lastRotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColors to take the primary color from the toolbar theme;
        // onToolbarSwatchReady may recolor later with a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist. Nothing happens while the service is
            // unknown.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);}
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn to show it,
                // without starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);} else {
                    
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as for previous; the local advance is tagged MANUAL.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);} else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, not the playlist field: SEQUENTIAL
                // becomes SHUFFLE and any other stored mode becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
     * Each entry carries the list position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Invalid positions get no menu; a null item still gets the
     * feature entries but no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a phone radio as judged by
            // hasTelephony.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    contextMenu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean consumed = true;
        // The item id is the list position set in onCreateItemContextMenu; an item without a
        // position goes to the base class.
        int position = menuItem.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // lookup for gettingTrackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.source.isLive();
                            gettingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    // Two-step permission flow: without the system-settings write permission the
                    // user is first offered the settings screen and onActivityResult resumes;
                    // after that the storage permission is checked before setRingtone runs.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_WRITE_STORAGE_FOR_RINGTONE,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE,
                                    position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION,
                                    position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_WRITE_STORAGE_FOR_ALARM,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM,
                                    position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    // The text comes from buildNowPlayingText; when that is empty, the
                    // listening_to text with the default share text is used. Without an item or
                    // playlist only a toast appears and no share starts.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String msg = "";
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String tempMsg = buildNowPlayingText(shareItem);
                                if (tempMsg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            ShareTextHelper.getDefaultText(this, fallbackTitleId));
                                } else {
                                    msg = tempMsg;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Both play groups start the chosen track the same way as a list tap.
                case MENU_GROUP_PLAY_NORMAL:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_NEW: {
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;}
                case MENU_GROUP_PAUSE:
                    // Acts only when the service is on this playlist and the position is valid.
                    // Auto-play is switched off first, and the pause intent itself carries no
                    // position.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlayTrack = isCurrentPlaylist && playlist.isValidIndex(position);
                        if (canPlayTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlayTrack = isCurrentPlaylist && playlist.isValidIndex(position);
                        if (canPlayTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_RESET:
                    // Rewinds the track: if the service is on this playlist it seeks to 0, and in
                    // either case a bound cache service stores position 0 for the track URL. The
                    // list is redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlayTrack = isCurrentPlaylist && playlist.isValidIndex(position);
                        boolean refreshList = false;
                        if (canPlayTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(position), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_MANUAL: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable, non-live items are cached. With the cache service
                        // bound it downloads directly; otherwise a DOWNLOAD intent starts
                        // AudioCacheService with AUTOPLAY true, the same value the direct call
                        // passes last.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;}
                case MENU_GROUP_CACHE_AUTO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Same as the manual branch, but with false both as the last download
                        // argument and as AUTOPLAY.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;}
                case MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; there is no intent for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DELETE:
                    // Deletion works bound or unbound; unbound it goes through a DELETE intent
                    // naming the track URL.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info lookup is cancelled so its callbacks stop acting for this screen,
        // and the service reference is dropped; the binding itself is released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and playback state whenever the screen loses focus;
        // refreshAdapter later scrolls back to that row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed, the saved request code
        // and position continue to the storage permission step; if not, the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to the ringtone, notification and alarm types, and on a grant
        // the pending position is applied. The pending fields are cleared whatever the outcome, so
        // a later result cannot reuse them.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only manager-backed playlists are revisited: an EXPANDED status starts a fresh
        // expansion, and a SAVED one a load when the file is older than 86400000 ms, 24 hours.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio265931_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change keeps state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // When enabled, the share action is forced into the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for manager-backed playlists. If an expansion began before
        // the menu existed, startProgressWhenReady is set and the spinner starts here; otherwise
        // refreshMenuItem is null, which makes the animation start and stop calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's overload that takes the inflater and false as extra arguments.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Refresh stores scroll and playback state first, then asks the manager to rebuild the
            // playlist and starts the spinner.
            case R.id.refresh:
                consumed = true;
                savePlaybackState();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries apply only with a playlist and show no toast, unlike the footer
                // toggle.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null); consumed = true;}
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); consumed = true;
                }
                break;
            case R.id.share: {
                String msg = "";
                // Service path: the title is used unless empty or the no_track text, and the URL
                // is appended when the item shows it. Example: title "Song" on a URL-showing item
                // gives listening_to with "Song", then a space and the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (msg.length() > 0) {
                            msg += " "; }
                        msg += currentItem.url;
                    }
                } else if (playlist != null) {
                    // Without a service track, the playlist's current item is formatted by
                    // buildNowPlayingText when there is a current index.
                    if (playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                        msg = buildNowPlayingText(playlist.getCurrentItem()); } }
                // Any empty result ends as the generic listening_to text, so a share is always
                // sent from this entry.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ShareTextHelper.getDefaultText(this, fallbackTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                consumed = true;
                break;
            }
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode: SEQUENTIAL checks
        // shuffle_mode_off, any other mode shuffle_mode_on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subShuffleModeMenu = shuffleModeItem.getSubMenu();
            if (subShuffleModeMenu != null) {
                Playlist.ShuffleMode mode = loadPlaylistMode();
                int modeId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem selectedModeItem = subShuffleModeMenu.findItem(modeId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subRepeatModeMenu = repeatModeItem.getSubMenu();
            if (subRepeatModeMenu != null) {
                // Each repeat mode checks its own entry; an unexpected value checks
                // repeat_mode_off.
                Playlist.RepeatMode mode = loadRepeatMode();
                int modeId;
                switch (mode) {
                    case OFF: modeId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
                    default: modeId = R.id.repeat_mode_off; break;
                }
                MenuItem selectedModeItem = subRepeatModeMenu.findItem(modeId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
                break;}
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate spinner shown while a lookup runs. Cancelling it cancels the task
                // and removes the dialog, so the next showDialog builds a fresh one; with no task
                // running the cancel does nothing more.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;}
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Fills the dialog from the trackInfo fields, which showTrackInfo or a restored bundle
        // supplies.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text together when
                // non-empty and hides all three otherwise, so no empty section is left; the same
                // pattern repeats for album, year, status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE); }
                    if (artistLineTextView != null) {
                        artistLineTextView.setVisibility(View.VISIBLE); }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE); }
                    if (artistLineTextView != null) {
                        artistLineTextView.setVisibility(View.GONE); }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE); }
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE); }
                    if (albumLineTextView != null) {
                        albumLineTextView.setVisibility(View.VISIBLE); }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE); }
                    if (albumLineTextView != null) {
                        albumLineTextView.setVisibility(View.GONE); }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE); }
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE); }
                    if (yearLineTextView != null) {
                        yearLineTextView.setVisibility(View.VISIBLE); }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE); }
                    if (yearLineTextView != null) {
                        yearLineTextView.setVisibility(View.GONE); }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE); }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE); }
                    if (shoutcastLineTextView != null) {
                        shoutcastLineTextView.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE); }
                    if (shoutcastLineTextView != null) {
                        shoutcastLineTextView.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE); }
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE); }
                    if (descriptionLineTextView != null) {
                        descriptionLineTextView.setVisibility(View.VISIBLE); }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been laid out; it is only applied when there is a
                        // description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE); }
                    if (descriptionLineTextView != null) {
                        descriptionLineTextView.setVisibility(View.GONE); }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE); }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the item chosen in the context menu.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live sources fetch server metadata unless this URL already gave a bad result
                // (lastBadHtml), in which case empty info is shown at once.
                if (item.source.isLive()) {
                    if (hasNewHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        TaskCallback<TrackInfo2> metadataCallback = new TaskCallback<TrackInfo2>() {
                            // Cancellation clears the lookup state and removes the progress dialog
                            // through the main-thread handler.
                            public void onCancelled() {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onTaskComplete(TrackInfo2 metadata) {
                                showTrackInfo(item, metadata);
                                // A missing or empty result marks the URL as bad, so the next
                                // request for it skips the lookup and shows empty info straight
                                // away.
                                if (metadata == null || metadata == TrackInfo2.empty()) {
                                    lastBadHtml = item.url;
                                }
                            }
                            // Shows empty info and records the reported HTML in lastBadHtml.
                            public void onBadHtml(String html) {
                                showTrackInfo(item, TrackInfo2.empty());
                                lastBadHtml = html;
                            }
                        };
                        MetadataTask task = new MetadataTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Non-live items read tags: assets through an asset file descriptor, anything
                    // else by URL.
                    gettingTrackInfoItem = item;
                    TaskCallback<AudioItem> tiCallback = new TaskCallback<AudioItem>() {
                        public void onCancelled() {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        // The tags are shown by the screen's track info listener.
                        @Override
                        public void onTaskComplete(AudioItem tags) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            new TrackInfoDialogListener(Audio265931.this, item).onTaskComplete(tags);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(tiCallback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when there is one.
                            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String itemUrl = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String url = itemUrl;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + itemUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url); // if this fails, an IOException will be thrown, causing it to skip the call of task.execute
                            task.execute(afd);
                        } catch (IOException ioe) {
                            // The open failed, so no task runs; the state is cleared here and the
                            // progress dialog removed through the handler.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(tiCallback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Nothing to look up, so the progress dialog is removed through the handler, after
                // the current showDialog has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // The player type preference is reread on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
      
        // Binds at most once until onStop: serviceStarting prevents a second request before the
        // connection answers, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors,
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Playlist manager results: loaded, not loaded, saved, expanded and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar up to date from whatever service reference is still held; a new
        // connection calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio265931_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so this save does not start on top
            // of work already under way.
            savePlaylist();
        }

        // The cache reconciliation is cancelled so it ends with the visible screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
      
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
      
        // Dropped so they are looked up again; a null titleView also lets updateSeekBar reload the
        // title from the service.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the footer and list from AudioService broadcasts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service currently holds this screen's
            // playlist, so playback of a different playlist does not move these controls.
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState name turned back into the enum with
                    // valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing: show the service's title, the pause button and a zeroed seek
                        // bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getTrackTitle());}

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0); }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: zero the seek bar, show play, and blank the title unless it
                        // already reads no_track.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                setTitleText("");
                            break;
                        // Playing: updateSeekBar sets the duration and restarts the one-second
                        // progress loop.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused: show play and blink the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    
                    // The list is redrawn after every state change so the rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();}
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the service is stopped, a real title is
                    // blanked unless the title already reads no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTitleText(title);
                } else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it.
                    String msg = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTitleText(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results to this screen and, where it is the current one, to the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();            

            if ("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the one shown until now, which decides whether the service gets the new
                // one.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                                                     audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, so the user's current choice overrides whatever
                // modes the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadPlaylistMode();
                Playlist newPlaylist = Audio265931_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode; playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist carries the service's current index and playback state
                    // into the new playlist before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    
                    // Saved back through the manager, now with the preference modes applied.
                    savePlaylist();
                    
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updateSeekBar();

                    // Blinking restarts when the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so an expansion from the resource arrays is started.
                startPlaylistExpand();
            } else if ("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist but without a save here, because the
                // expand request asked the manager to save afterwards; the spinner stops even when
                // no playlist came back.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                                                     audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadPlaylistMode();
                Playlist newPlaylist = Audio265931_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode; playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING has an effect: it stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    /**
     * Background pass that reconciles the cache service's per-URL records with the playlist and
     * the player's state and reports whether anything changed.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Screen whose playlist, cache service and audio service the pass reads.
         */
        Audio265931 owner;

        @Override
        protected void onCancelled(){}
        
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean ensureDownloadState = CacheSettings.isDownloadCheckEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current track so no item counts as current.
                    AudioItem currentTrack = (isCurrentPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentTrack);
                            if (owner.cacheService.contains(url)) {
                                CacheItem cItem = owner.cacheService.getItem(url);
                                // A downloaded mark stays only when download checking is on and
                                // the cached file exists; in any other case it is cleared.
                                if (cItem.downloaded && !(ensureDownloadState && owner.isCacheFilePresent(url))) {
                                    owner.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cItem.state;
                                // With auto-download on, queued downloadable non-live entries
                                // start downloading; entries marked playing or streaming that are
                                // not the service's current track are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked, using the same rule
                    // as above.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.cacheService.contains(url)
                                    && owner.cacheService.getItem(url).downloaded
                                    && !(ensureDownloadState && owner.isCacheFilePresent(url))) {
                                owner.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            
            // The list is redrawn only after an uncancelled pass that changed something.
            if (!isCancelled() && changed.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();}
                }
            }
        }

    }

    private boolean isCacheFilePresent(String url) {
        // False for an unbound cache service or a null or empty URL; otherwise checks that the
        // file the cache service maps the URL to exists.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means no phone
        // radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing; the single toast is created lazily and only its
        // text changes.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means take the primary color from the toolbar theme, when the theme attribute
        // resolves; otherwise the given color is used. The secondary color is derived from the
        // primary through the same theme, or equals it without one.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // Play, pause, previous, next and the time and title texts get the primary color; the
        // shuffle and repeat indicators get the secondary color until their update methods recolor
        // them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Joins whichever of artist, album and year are present. For example, title "T", artist "A"
     * and year "Y" give "T (A, Y)". A missing title falls back to the URL, and a non-empty result
     * is wrapped in the "listening to" string; otherwise it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean haveAlbum = (album != null && album.length() > 0) ? true: false;
                boolean haveYear = (year != null && year.length() > 0) ? true : false;
                // Example with album only: "T" and album "B" give "T (B)"; artist and album give
                // "T (A, B)".
                if (haveArtist || haveAlbum | haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shown URL follows after a space, for example "T (A)", a space, then the URL.
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // Without a title the URL alone is used, and with neither the result is empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }
        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL never counts as new.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNewHtml = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                hasNewHtml = true;
            }
        }
        return hasNewHtml;
    }

    /**
     * Means the service holds this same playlist, not that audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Finishes a live-stream lookup: clears the lookup state at once, then on the main thread
     * replaces the progress dialog with the track info dialog filled from the item and the
     * metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without metadata only the item's title is shown and the status block is
                    // empty.
                    if (metadata == null || metadata == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String NEW_LINE = System.getProperty("line.separator");
                    
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Song" give "Station", two
                            // line separators, then "Song".
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block one line per field. A non-zero online
                        // reads as online.
                        trackInfoShoutcast =
                        (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + NEW_LINE
                            + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + NEW_LINE
                            + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + NEW_LINE
                            + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + NEW_LINE
                            + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    // Artist, album and year are cleared so values from an earlier lookup do not
                    // appear; the description comes from the item and the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, shuffling when
     * switching to SHUFFLE, then updates the indicator, stores the choice and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local variable shadows the field; this.playlist below refers to the screen's
        // playlist.
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service's list is shuffled only when it does not have the same tracks as the
            // screen's playlist, which was already shuffled above when present.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
                playlist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        // commit writes synchronously, so the next loadPlaylistMode reads the new value.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE tints the button with the primary color and keeps its drawable; any other mode
     * restores the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, repaints the indicator, stores the name under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);}
        if (playlist != null) {
            playlist.repeatMode = mode;}
        
        updateRepeatIndicator(mode);
        
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the primary
     * color, OFF and unexpected modes with the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Records the request and position, then asks whether to open the system write-settings screen
     * for this package; onActivityResult continues from there. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestId, final int position) {
        pendingRequestCode = requestId;
        pendingRingtoneType = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Records the request, then shows a rationale dialog before requesting storage permission,
     * requests it directly, or, when already granted, sets the sound at once and clears the
     * pending request.
     */
    private void requestStoragePermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int selfPermission = ContextCompat.checkSelfPermission(this, permissionName);
        if (selfPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio265931.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);}
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist exists and the index
     * is valid, that the item is not a live stream, and that a ringtone has a phone radio; then
     * SetRingtoneService gets the item, playlist folder and type. Each failed check shows a toast.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentTracks = playlist;
            if (currentTracks != null) {
                AudioItem item = null;
                if (currentTracks.isValidIndex(index)) {
                    item = currentTracks.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", currentTracks.folder);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getTypeName(type)),
                              Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes position the current track, then, if the adapter has an item there and the service is
     * known, hands the service this playlist and asks it to play that index with auto-play off.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null; // This will be set using the now playing text from the service
            // Without a live binding the same intent is used to bind again; otherwise the seek bar
            // is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();}
        }
    }

    /**
     * Carries the service's current track and playback state into a freshly loaded playlist, then
     * gives that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so playlist and newPlaylist are the
                // same object here; when the service's list does not match it and is not the same
                // playlist either, nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first by item and
                    // then by URL. Example: index 3 holds a different item and the current one is
                    // found at 5, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == RecyclerView.NO_POSITION ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == RecyclerView.NO_POSITION) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = RecyclerView.NO_POSITION;
                        }
                    }
                    // An index that was not found leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state even when the index was
                // already in step.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265931_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Builds "audio_event" from the lowercased type name.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers a builder-made playlist with the manager, then sends the resource array ids, the
     * JSON file name and the save-after flag in an EXPAND request; the result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                   Audio265931_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265931/playlist_748421_540217_265931";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // Set before the intent is sent, since the intent carries only resource ids and the file
        // name.
        Audio265931_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265931_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265931_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265931_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265931_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265931_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
    }

    /**
     * The playlist to save is registered with the manager as its current playlist before the SAVE
     * request goes out, as the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.action.SAVE", null, this, Audio265931_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265931_playlist.json");
        Audio265931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to load the saved JSON file with the given age limit; onCreate passes 0
     * when a track info dialog was involved.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.Audio265931.PlaylistManager.action.LOAD", null, this, Audio265931_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265931_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Installs the adapter once and afterwards swaps its playlist, then scrolls to the row stored
     * as listIndex by savePlaybackState.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                             playlist, R.layout.audio_list_row_audio265931));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);}
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int selectedIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectedIndex);
                }
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused while on a different playlist, since && binds
                // tighter than ||; either case starts the first track.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * The preference defaults to SEQUENTIAL's name and is turned back with valueOf; the playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String modeName = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same lookup for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String modeName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListIndex == RecyclerView.NO_POSITION) { currentListIndex = 0; }
        
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state still
     * carries the text.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title); }

        if (titleView != null) {
            titleView.setText(title); }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);}

        if (currentTimeView != null) {
            currentTimeView.setText(text);}
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);}

        if (totalTimeView != null) {
            totalTimeView.setText(text);}
    }

    /**
     * Expands the refresh item's action view as the busy indicator; when the menu does not exist
     * yet, startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu is not created yet, so start once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu created later does not start a finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Before the track info dialog is filled: no refresh spinner is left running. */
    void resetTrackInfoDialog() {
        stopRefreshAnimation();
    }

    /** After the track info fields are set: the list is redrawn with the latest state. */
    void bindTrackInfo() {
        refreshAdapter();
    }

    /** The track info dialog opens scrolled to the top, as the inline lookups leave it. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Forces the time visible again because blinking may have stopped with it hidden; skipped
     * while the view has not been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes progress and time, looking the seek bar up first when onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * Enables the seek bar only when the service holds this playlist. It then sets the maximum
     * from the duration and the progress and time texts from the position, where -1 shows 0:00,
     * and starts the one-second progress loop while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) { setTitleText(audioService.getTrackTitle()); }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");}
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); }
                } else {
                    seekBar.setProgress(0);
                }
            
                // User drags seek the service only while it holds this playlist; setProgress calls
                // from code arrive with fromuser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                        if (fromuser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);}
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing on this screen's playlist; in every other case play shows.
        boolean isPlaylist = isPlaying && isPlaylistPlaying();
                
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play); }
        
        if (playButton != null) {
            if (isPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE); }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause); }
        
        if (pauseButton != null) {
            if (isPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * Reposts itself every second while the service plays and stops once it does not; a position
     * of -1 is written as progress and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000L); }
                }
            }
        }
    };

    /**
     * Track info dialog state, shared by onPrepareDialog, showTrackInfo and the saved instance
     * state.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, and the running task; both are cleared when the lookup
     * ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String STATE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";
    private static final String STATE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    
    /**
     * Request code for the write-settings screen; 1 to 3 are the storage permission requests, one
     * per sound type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;

    /**
     * Context menu group ids; the group selects the action and the item id carries the list
     * position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_MANUAL = 11;
    private static final int MENU_GROUP_CACHE_AUTO = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_NORMAL = 14;
    private static final int MENU_GROUP_PLAY_NEW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PLAY_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;
    
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    int lastRotation = -1;
    /**
     * Passed to ShareTextHelper.getDefaultText when building fallback share text.
     */
    int fallbackTitleId = -1;
    /**
     * Value whose lookup gave nothing usable; hasNewHtml compares URLs against it to skip lookups.
     * Declared volatile, so a write from one thread is visible to others.
     */
    volatile String lastBadHtml;

    /**
     * showDialog ids for the track info and progress dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Set when the refresh spinner was requested before the menu existed; saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item; set for manager-backed playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Seek bar, title and buttons catch up with the service first, and a paused service
            // starts the blink.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // If the service holds a non-empty copy of the same playlist, the screen switches
                // to it so both share one object; with an empty or missing service playlist, the
                // service gets this one. A different playlist in the service is left alone.
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-start plays the first track now that the service is known.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    
    /**
     * On connection the cache service switches to this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            
            cacheService.switchCache("Audio265931_cache.dat");}

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Phase of the blink; each run of the runnable flips it.
     */
    private boolean blinkOn = false;
    /**
     * BlinkController runs this; each run toggles the elapsed time between visible and invisible,
     * so paused playback shows a flashing time.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);}
            
                blinkOn = !blinkOn;
            }
        }
    });
}
