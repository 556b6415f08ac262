/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * intents with play, pause, stop, next and previous actions. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio265934_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds the playback service and registers three receivers, and onStop unbinds and
 * unregisters the same three; AudioService broadcasts update the seek bar, time labels, play/pause
 * buttons and title line. Repeat and shuffle modes are kept in shared preferences and pushed to
 * both the local and the service playlist. Long-pressing a row offers actions to set a track as a
 * ringtone, notification or alarm sound after permission checks, share it, manage cached
 * downloads, or fetch track info shown in dialogs.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport controls and, through PlaylistAdapter, as both
 * the row click listener and the row context menu listener; bindPlaylistList passes this activity
 * to the adapter in all three roles.
 */
public class Audio265934 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids used with showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills each dialog by switching on them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private static boolean enabledFlag = true;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set to true while the framework asks for a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * whenever onCreate computes that flag.
     */
    private boolean needRefreshAction;
    /**
     * The activity's own playlist; it is replaced by the service's instance when both hold the
     * same playlist, or by the manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheLoadTask cacheHelper;
    /**
     * When true, the next call to bindPlaylistList or the next service connection starts playback
     * at track 0 and then clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True when the track lists have to be expanded by the playlist manager rather than built
     * directly from resources; saved and restored across recreation.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, saved in the instance state so the title line survives
     * recreation.
     */
    private String statusText;
    /**
     * Passed to ShareTextHelper.getDefaultText whenever the share text would otherwise be empty.
     */
    int defaultStatusId = -1;
    /**
     * Request type 1, 2 or 3 matches the context menu groups for ringtone, notification and alarm
     * sound; -1 in both fields means nothing is waiting for a permission answer, and every path
     * clears both together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so successive messages go through the same Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Set by applyThemeColors; the shuffle and repeat indicators use the primary colour when their
     * mode is active and the secondary colour otherwise.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Gates the share entry of the row context menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item and shows it in the toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Only written when onToolbarSwatchReady gets a value other than -1; it then becomes the
     * background of the music controls tray.
     */
    private int swatchColor;

    /**
     * A swatch of -1 leaves the tray background untouched; the primary colour is passed on to
     * applyThemeColors, which also treats -1 as a request to derive the colour from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout tray = (LinearLayout) findViewById(R.id.music_controls);
            if (tray != null)
                tray.setBackgroundColor(this.swatchColor);
        }
        applyThemeColors(primaryColor);
    }

    /**
     * With -1 the primary colour comes from the toolbar_theme attribute; if that attribute
     * resolves to 0 the previous primaryColor is kept. It then tints the play, pause, previous and
     * next icons and the title and time labels with the primary colour, and the shuffle and repeat
     * indicators with the secondary colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary colour starts equal to the primary one so it has a value even when the
        // theme attribute is missing; the theme lookup below receives the primary colour as its
        // fallback argument.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Each lookup is null-checked because the controls come from a ViewStub that may not have
        // been inflated.
        ImageView icon = (ImageView) this.findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) this.findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(this.primaryColor);

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(this.primaryColor);

        icon = (ImageView) this.findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) this.findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators start in the secondary colour here; updateShuffleIcon and
        // updateRepeatIcon later switch them to the primary colour when a mode is on.
        icon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(this.primaryColor);
    }

    /**
     * The base activity calls this hook to inflate the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Yields "audio_event", built by lower-casing "Audio" and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio265934_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs in a fixed order: toolbar title, inflation of the control stub, click listeners,
     * RecyclerView setup, restoring saved state, building or loading the playlist, and theme
     * colours last so the inflated control views already exist when they are tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265934_activity_title);

        // setInflatedId(NO_ID) leaves the inflated root with the id from the music_controls layout
        // instead of overriding it; when the stub is missing, every later control lookup simply
        // finds null and is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        final View playButton = this.playButton;
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        final View pauseButton = this.pauseButton;
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final View prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final View nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final View shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final View repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the control views, the RecyclerView is used without a null check, so the
        // audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info fetch was in progress or the track info dialog was open before
        // recreation; it changes the maximum age passed to loadPlaylist below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // These keys must match the ones written in onSaveInstanceState; "GettingTrackInfo" is
            // only written when a fetch was pending, so it reads back as null otherwise.
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrack != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 so the track info dialog opens at the top when no scroll position was
            // saved.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back into statusText and shows it if the title view
            // already exists.
            if (statusText != null)
                setTrackTitle(statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // When the manager is not busy, the resource arrays decide the path: an expandable
        // playlist is requested from the stored JSON through the manager, while a plain one is
        // built here synchronously and bound right away.
        if (!Audio265934_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio265934_track_types, R.array.Audio265934_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // For example, a fresh launch passes 86400000 ms, while a recreation with the
                // track info dialog open or being fetched passes 0.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L); // 24 hrs
            } else {
                // The non-expandable playlist gets its tracks, titles, descriptions and types from
                // resource arrays and takes its shuffle and repeat modes from the saved
                // preferences.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265934/playlist_748421_540217_265934";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio265934_track_files, R.array.Audio265934_track_titles, R.array.Audio265934_track_descriptions, R.array.Audio265934_track_types);
                resourceExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistList();
            }
        } else {
            // While the manager is still loading, a fresh start computes the flags itself and a
            // recreation keeps the restored ones; the playlist arrives later through a
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio265934_track_types, R.array.Audio265934_track_files);
            }
            // The options menu usually does not exist yet at this point, so startRefreshAnimation
            // only records startProgressWhenReady and the animation starts when the menu is
            // created.
            if (Audio265934_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Sends a LOAD intent with the JSON file name and the maximum age; PlaylistManagerReceiver
     * handles the answers, where PLAYLIST_LOADED swaps in the loaded playlist and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.action.LOAD", null, this, Audio265934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265934_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saving on every pause lets bindPlaylistList scroll back to the same row when the list is
     * bound again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first completely visible row, with NO_POSITION (for example an empty or partly
     * hidden list) stored as 0, plus the playback state name and current track when a playlist
     * exists. These go into the activity's own preferences, which are separate from the
     * AudioActivity preferences that hold the modes, and commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
                firstVisibleItemPosition = 0;
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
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
     * The first call creates the adapter with this activity as its three listeners and the row
     * layout; later calls hand the new playlist to the existing adapter. Both paths then scroll to
     * the saved listIndex, so the position saved in onPause or before a refresh is restored.
     */
    void bindPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265934);
                recyclerView.setAdapter(adapter);

            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int saved = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(saved);
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A stopped service, or one paused on a different playlist, starts track 0; a
                // service paused on this same playlist, or one that is playing, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; ids that match no branch are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service, resets its start index and sends the
                // play action with the current track index and player type 0; without a bound
                // service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // For example, a playlist whose current index is 4 sends TRACK_INDEX 4, and a
                    // missing playlist sends 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the adapter is refreshed to show the
                // new selection; with no playlist a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors the previous branch: the service advances when it holds this playlist,
                // otherwise the local playlist advances with a MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Applies the mode to the service and the local playlist, updates the icon and persists the
     * name under REPEAT_MODE, which getRepeatMode reads back. A null or empty toastText suppresses
     * the toast, as the options menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable, so only the tint tells them apart:
     * secondary for OFF and primary for ALL_TRACKS; ONE_TRACK uses the repeat-one drawable in the
     * primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The saved preference wins and defaults to OFF when the key is missing; an unknown stored
     * name makes valueOf throw IllegalArgumentException. The fallbacks to the playlist, the
     * service and OFF are used only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Choosing SHUFFLE always reshuffles the local playlist; the service playlist is reshuffled
     * only when there is no local playlist or hasSameTracks reports a difference, otherwise only
     * its mode changes. The mode name is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist == null) || (!audioPlaylist.hasSameTracks(playlist)))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it in the primary colour; SEQUENTIAL and any
     * other value restore the shuffle drawable in the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single reusable toast gets the new text
     * and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system settings
     * screen. The result code is not consulted; the permission is checked again, and the pending
     * request either continues to the storage permission step or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending pair first so the dialog and permission callbacks can find the track.
     * Without storage permission it shows a rationale dialog or asks directly; with permission it
     * maps type 1, 2 or 3 to a RingtoneManager type and clears the pending pair.
     */
    private void saveTrackWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request type doubles as the permission request code, so
                                // onRequestPermissionsResult knows from cases 1 to 3 which sound
                                // type to set.
                                ActivityCompat.requestPermissions(Audio265934.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // For example, type 2 for track 5 becomes setTrackAsSound(5, TYPE_NOTIFICATION); an
            // unknown type sets nothing but still clears the pending pair.
            switch (requestType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * An empty grantResults array, as after an interrupted request, counts as a denial. The
     * pending pair is cleared after every request code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Negative indexes are ignored; any other index is passed to playTrack, which checks it
     * against the adapter.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the track index, and
     * onContextItemSelected reads both back. An invalid index adds no entries, and the track info
     * entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, because setTrackAsSound refuses
            // ringtones on devices without it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index; live streams are refused
     * with a toast naming the sound type. Accepted items go with the playlist folder to
     * SetRingtoneService, and every refusal explains itself with a toast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.source.isLive()) {
                        final String name = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        startRingtoneService(item, playlist.folder, ringtoneType);
                    } else {
                        // A ringtone cannot be set on a device without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String name = getSoundTypeName(ringtoneType);
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Group ids: 1 to 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download with and
     * without autoplay, 13 cancels a download, 19 deletes a cached file, 14 and 15 play, 16
     * pauses, 17 stops and 18 rewinds. An item id of INVALID_POSITION and any unknown group go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        if (itemId != ListView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // The sound path runs in order: WRITE_SETTINGS first, resumed from
                        // onActivityResult, then the storage permission, then setTrackAsSound.
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, itemId);

                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // An empty text, for example from an item with neither title nor
                                // URL, falls back to the default status text.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, this.defaultStatusId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // for the progress dialog starts the fetch for that item.
                            this.pendingTrack = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Uses the cache service directly when it is set, otherwise sends a
                            // DOWNLOAD intent to AudioCacheService; in both branches autoplay is
                            // true for group 11 and false for group 12.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the cache service; unlike download and delete there is no
                    // intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes through the cache service when it is set, otherwise
                                // through a DELETE intent with the track URL.
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE",  null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:

                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the track is
                // the current one.
                case 16:
                    // The start index is reset and autoplay turned off before the pause intent is
                    // sent.
                    if (this.audioService != null && playlist != null) {
                        boolean isStored = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isStored) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isStored = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isStored) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean processed = false;
                        // On the service's current track this seeks the service to 0 and resets
                        // the stored cache position; on any other track only the cache position is
                        // reset, and only when the cache service is set. The adapter is refreshed
                        // only when one of these branches acted.
                        boolean isStored = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isStored) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPosition(this.playlist.getUrl(itemId), 0);
                            processed = true;
                        } else if (this.cacheService != null) {
                            cacheService.setPosition(this.playlist.getUrl(itemId), 0);
                            processed = true;
                        }

                        if (processed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type as
     * extras; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void startRingtoneService(AudioItem item, String folder, int ringtoneType) {
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
     * the callers only pass values produced by the mapping from request types 1 to 3.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone);break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound);break;
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound);break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. TrackInfoScrollY is taken from the live dialog
     * only while it is showing and its scroll view exists; otherwise it is not written and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Cancels any running track info fetch with interruption allowed and drops the pending track
     * and service references after the superclass has finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * bindRequested keeps a second bind from starting while the first connection is still pending.
     * Each receiver is registered only when its field is null, and onStop nulls the fields, so
     * every start registers a fresh set. refreshPlaybackUi runs here and again in
     * onServiceConnected, once the service reference exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the playback service if it is not already running; the
            // intent carries the START action and player type 0.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Looks up the seek bar again each time because onStop clears it. The bar is enabled only when
     * the service holds this playlist; max and progress use the service's duration and position, a
     * position of -1 shows 0:00, and the one-second updater runs only while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when trackTitleView is null, which
                    // is the state after onStop or playTrack, so later refreshes do not overwrite
                    // titles set by broadcasts.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still holds this playlist; the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing; the chain ends when
     * playback stops, or when audioService or seekBar is null, for example after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Takes the service from the ServiceBinder's reference, refreshes the UI and starts blinking
     * if paused, then reconciles playlists before restoring the icons from the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with a non-empty copy of this playlist is adopted; a service with no
                // playlist or an empty one receives ours without autoplay; a different non-empty
                // playlist in the service is left untouched.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so later shuffles and index changes act on the list the service
                        // plays from.
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * An expandable playlist is saved unless the manager is already saving. Unbinding happens when
     * bound or when a bind is still pending, and each receiver is unregistered and nulled so
     * onStart can register again. The cached title view and seek bar are dropped so the next
     * refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio265934_PlaylistManager.isSaving(this))
            savePlaylist();

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Only expandable playlists react here: the manager's status EXPANDED starts a new expansion,
     * SAVED reloads the JSON with a maximum age of 86400000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio265934_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so it is
     * already there when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.action.SAVE", null, this, Audio265934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265934_playlist.json");
        Audio265934_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the local cursor even without a service; the adapter lookup acts as the bounds check,
     * since a null item sends nothing. The play intent carries the track index, and the same
     * intent is reused to bind when no connection exists yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi take the new track's
            // title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when the service is present and its playlist counts as the same playlist as ours
     * by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Remembers stream URLs whose metadata fetch came back empty: once URL A is stored in
     * lastBadHtml, asking about A again returns false and empty info is shown without a fetch,
     * while another URL B still returns true.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = html != null && !html.equals(this.lastBadHtml);
        return isNew;
    }

    // Hands the service's playlist over to the newly loaded one, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches ours and is not the same playlist
                // as the new one either, the service keeps its own playlist and this method
                // returns without changing it.
                if (!existingPlaylist.matches(this.playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int existingIndex = existingPlaylist.getCurrentIndex();
                    // The old index is kept only while it still points at the service's current
                    // item; otherwise the item is searched for in the new playlist, first as an
                    // item and then by URL. For example, a stale index 3 with the item found at 5
                    // selects 5, and a miss gives -1, which fails isValidIndex and leaves the
                    // index unchanged.
                    if (existingIndex == -1 || !AudioItem.isSameItem(existingPlaylist.getItem(existingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            existingIndex = newPlaylist.indexOf(currentItem);
                            if (existingIndex == -1)
                                existingIndex = newPlaylist.indexOf(currentItem.url);
                        } else {
                            existingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(existingIndex))
                        newPlaylist.setCurrentIndex(existingIndex);
                }
                // The playback state is copied in every case where the service had a playlist, so
                // the new list shows the same playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when there is no cache service or the URL is null or empty; otherwise it checks
     * whether the file at the service's path for that URL exists.
     */
    private boolean cacheFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Null info or the TrackInfo2.empty() instance, compared by reference, gives only the item
     * title and an empty shoutcast block. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // For example, an item titled "Radio" with song title "Tune" gives "Radio", two
                // line separators, then "Tune".
                this.trackInfoTitle = item.title + property + property + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // The shoutcast block has five lines joined by the platform line separator: online
            // status, current and unique listeners, peak listeners, maximum listeners and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The task and pending track are cleared at once, and the dialog work is posted to the
     * handler, so it runs on the thread that created the activity whichever thread calls this
     * method.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Resets progress and the time label even when the seek bar cannot be found, since
     * setCurrentTimeText does its own lookup.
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

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Forces the time label visible after stopping, so it does not stay hidden if blinking stopped
     * during the off phase.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The track info view is inflated anew and kept in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads the scroll position from. The OK button and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog builds a fresh one through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(Audio265934.TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs every time a dialog is shown. For track info, each optional section shows its heading,
     * rule line and text only when its text is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutCastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null)
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        if (shoutCastLine != null)
                            shoutCastLine.setVisibility(View.VISIBLE);
                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null)
                            shoutCastHeading.setVisibility(View.GONE);
                        if (shoutCastLine != null)
                            shoutCastLine.setVisibility(View.GONE);
                        if (shoutCastText != null)
                            shoutCastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The restore is posted so it runs after layout, when the scroll view
                            // has content to scroll; it happens only when a description is shown.
                            final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // The progress dialog is where the fetch starts. Live streams use MetadataTask unless
            // the URL is already marked bad; files use AssetTrackInfoTask for assets or
            // RemoteTrackInfoTask otherwise. With no pending track, for example after a restore
            // that lost it, the dialog is removed.
            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem pendingTrack = this.pendingTrack;
                if (pendingTrack != null) {
                    if (pendingTrack.source.isLive()) {
                        if (this.isNewBadHtml(pendingTrack.url)) {
                            this.pendingTrack = pendingTrack;
                            TaskCallback<TrackInfo2> streamListener = new TaskCallback<TrackInfo2>() {
                                @Override
                                public void onTaskComplete(TrackInfo2 info) {
                                    if (info == null || info == TrackInfo2.empty()) {
                                        // A null or empty result marks this URL as bad, so the
                                        // next request for the same stream skips the network
                                        // fetch.
                                        lastBadHtml = pendingTrack.url;
                                    }
                                    showTrackInfo(pendingTrack, info);
                                }
                            };
                            MetadataTask streamTask = new MetadataTask(streamListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[] {pendingTrack.url});
                        } else {
                            showTrackInfo(pendingTrack, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrack = pendingTrack;

                        // The tags are shown by the screen's track info callback.
                        TaskCallback<AudioItem> fileListener = new TaskCallback<AudioItem>() {
                            @Override
                            public void onTaskComplete(AudioItem info) {
                                trackInfoTask = null;
                                Audio265934.this.pendingTrack = null;
                                new TrackInfoDialogCallback(Audio265934.this, pendingTrack).onTaskComplete(info);
                            }
                        };

                        if (pendingTrack.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetPath = pendingTrack.url;
                                String currentPlaylistFolder = this.playlist != null ? this.playlist.folder : null;
                                // A non-empty playlist folder is prefixed, for example folder
                                // "music" and URL "a.mp3" open "music/a.mp3"; a null or empty
                                // folder opens the URL as given.
                                String path = currentPlaylistFolder != null && !"".equals(currentPlaylistFolder)
                                        ? currentPlaylistFolder + "/" + assetPath : assetPath;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});

                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pendingTrack, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileListener);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {pendingTrack.url});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The share item is forced into the toolbar with an icon, or removed when hidden. The refresh
     * item is kept only when needRefreshAction is set, and a refresh animation deferred earlier
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {

                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int itemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);

            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // Any unexpected mode falls through to the OFF entry.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them; repeat items count as
     * handled only with a playlist, and without one the mode is not changed. Refresh saves the
     * list position first so the list can scroll back once the expanded playlist is bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // Sharing prefers the service's track: its title, unless it is the no_track text,
                // wrapped in listening_to, plus the URL when the item shows it; otherwise the
                // playlist's current item is used, and otherwise the default status text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, currentTitle);

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (title.length() > 0)
                            title += " ";
                        title += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                    title = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, this.defaultStatusId));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Items not handled above go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Title, then any of artist, album and year in brackets, then a stream URL, wrapped in the
     * listening_to format when not empty. For example, "Song", "Band" and "Live" give "Song (Band, Live)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String playingText = "";
        if (audioItem != null) {

            playingText = audioItem.title;
            // Brackets are added only for a titled item, for example "Song" with only album "Live"
            // gives "Song (Live)", and the URL follows after a space only when showsUrl is true.
            if (playingText != null && playingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    playingText = playingText + " (";
                    if (haveArtist) {
                        playingText += artist;
                        if (haveAlbum)
                            playingText += ", " + album;
                        if (haveYear)
                            playingText += ", " + year;
                    } else if (haveAlbum) {
                        playingText += album;
                        if (haveYear)
                            playingText += ", " + year;
                    } else if (haveYear) {
                        playingText += year;
                    }
                    playingText = playingText + ")";
                }
                if (audioItem.showsUrl()) {
                    if (playingText.length() > 0)
                        playingText += " ";
                    playingText += audioItem.url;
                }
            } else if ((playingText = audioItem.url) != null && playingText.length() > 0) {
                playingText = audioItem.url;
            } else {
                playingText = "";
            }
        }
        // Only non-empty text is wrapped; otherwise it stays empty.
        playingText = (playingText.length() > 0) ? getString(R.string.listening_to, playingText) : "";

        return playingText;
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still keeps
     * the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        final TextView trackTitle = this.trackTitleView;
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Exactly one of the two buttons is visible when both exist; pause shows only while playing
     * and the service holds this playlist, so playback of another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingCurrent)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (!isPlayingCurrent)
                this.pauseButton.setVisibility(View.GONE);
            else
                this.pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Without the refresh item, for example before the options menu exists, the request is stored
     * in startProgressWhenReady and honoured by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu created later does not start an animation that was
     * already cancelled.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** The track info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The playlist placed in the manager's static slot carries path, modes and class name, while
     * the track resource ids travel as intent extras. SAVE_AFTER_EXPANDING asks the manager to
     * save the result, and the animation stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status,
     * or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio265934_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265934/playlist_748421_540217_265934";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        Audio265934_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265934_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265934_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265934_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265934_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265934_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system write-settings
     * screen with request code 50, and onActivityResult continues from there; cancel or the
     * negative button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * URL of the last stream whose metadata fetch returned null or empty; volatile so a write from
     * the task callback is visible to later reads in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * View of the current track info dialog, replaced each time onCreateDialog inflates a new one.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; saved and restored across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, reset to 0 for each new info and restored after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * Item whose track info is being fetched; kept across recreation under the "GettingTrackInfo"
     * key.
     */
    AudioItem pendingTrack;

    /**
     * On connection the cache service is switched to this activity's own cache file, so cache
     * calls from this screen use that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Switch to the cache for this activity
            cacheService.switchCache("Audio265934_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache entries with the playlist in the background and reports whether any entry
     * changed. doInBackground dereferences activity without a check, so the field must be assigned
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio265934 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean doUpdate = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isDownloadCheckEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem;
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Used as the current item when the service holds a different playlist; the
                    // isSamePlaylist checks in the later conditions also keep such items from
                    // being treated as current.
                    currentItem = (isSamePlaylist) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked on every iteration, so a cancel from onStop ends the
                    // loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isSameItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // For example, an entry marked downloaded is reset when the
                                // download check is disabled, or when it is enabled but the file
                                // is missing; it stays downloaded only when the check is enabled
                                // and the file exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cacheFileExists(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    doUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading if its
                                // item is downloadable and not live; a PLAYING or STREAMING entry
                                // that is not the service's current item is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.download(item.url, false, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isSameItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            }
                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isSamePlaylist && isSameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        doUpdate = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        doUpdate = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; playback states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && !(cacheEnabled && this.activity.cacheFileExists(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(doUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list only when the task was not cancelled and at least one entry changed.
         */
        @Override
        protected void onPostExecute(Object obj) {
            boolean doUpdate = ((Boolean) obj).booleanValue();
            if (!isCancelled() && doUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set when a bind starts and cleared on unbind, which covers the time before
     * onServiceConnected sets serviceBound.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Each run of this runnable flips the time label between VISIBLE and INVISIBLE; stopBlinking
     * makes it visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the activity, so posts from showTrackInfo and onPrepareDialog run on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gate the matching context menu entries and their handlers; ringtone also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED maps the
     * state name with valueOf, which throws on a missing or unknown name, then refreshes the list
     * so rows reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and resets progress
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The no_track text is kept, while any other title is cleared when
                            // playback stops.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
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
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes the no_track text; non-empty text is replaced
                    // by an empty title while the service is stopped and the current title is not
                    // already no_track.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    // Only ERROR broadcasts reach this branch; TRACK_CHANGED is received but
                    // changes nothing here, and a non-null error message replaces the title line.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, sync it into the
     * service and rebind the list. LOADED also saves it and refreshes the playback UI, NOT_LOADED
     * starts an expansion, and ERROR stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is taken against the old local playlist before it is replaced, so it
                // records whether the service was following that list.
                boolean sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio265934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from its JSON file is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio265934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app748421.Audio265934.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws on an unknown name,
                // and only ERROR_EXPANDING has any effect.
                final String statusName = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
