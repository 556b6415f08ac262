/*
 * Shows a list of audio tracks built from string-array resources or from a playlist file, and
 * drives a bound playback service from that list. onCreate either builds the playlist in memory
 * right away or asks the playlist manager service to load or expand it. The manager's broadcasts
 * then replace the shared `playlist` field, hand it to the service through applyServiceState and
 * refresh the RecyclerView. onStart binds the service and registers three receivers, and onStop
 * undoes both and saves the playlist. Shuffle and repeat modes live in shared preferences and are
 * mirrored onto the local playlist, the service's playlist and the indicator buttons. Context-menu
 * actions set sounds after a permission chain, share, show track info through dialogs 2 and 3, or
 * manage cached downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * An activity that displays a list of audio tracks.
 * The list allows selection of a track to play it using an audio player.
 */
public class Audio265935 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Id handed to ShareTextHelper.getDefaultText when neither the service nor the playlist yields
     * any share text.
     */
    int fallbackStringId = -1;

    /**
     * The request code and the playlist position of a set-as-sound action that is waiting on a
     * permission. Codes are 1 for ringtone, 2 for notification and 3 for alarm. The pair must
     * survive the trip to the system settings screen or the permission prompt, and -1 in both
     * means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made on another screen
     * applies when this one comes back.
     */
    private PlayerType audioPreference = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing a second toast behind it.
     */
    private Toast lastToast = null;

    /**
     * themeColor tints the transport buttons, the title and the time labels. accentColor tints the
     * shuffle and repeat indicators while they are off. Both are set by applyThemeColors.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Swatch background from the toolbar, also painted behind the music controls bar.
     */
    private int toolbarColor;

    /**
     * serviceBound turns true only once playbackConnection connects. bindRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context-menu entries appear and whether their handlers act;
     * onContextItemSelected checks them again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True pins the toolbar share item as an always-visible action; false removes it from the
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates one only when its
     * field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Filled asynchronously by playbackConnection some time after onStart binds, and cleared in
     * onDestroy. Callers must check it for null.
     */
    private AudioService audioService;
    /**
     * The list the adapter shows. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded list, and it may be swapped for the service's own instance when the two match.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag; onCreate starts it at false.
     */
    private boolean needsPlaylistRefresh;

    /**
     * Cache service taken from cacheConnection. cacheInfo is dropped on disconnect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoadTask cacheInfo;

    /**
     * refreshMenuItem is the refresh action whose expanded action view acts as a progress
     * indicator. startProgressWhenReady remembers a request to show that progress before the menu
     * exists. needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * State of the track info dialog (id 2), kept in fields so onSaveInstanceState can write it
     * and onCreate can restore it across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the item whose info dialog 3 is fetching, and trackInfoTask is the
     * running lookup. lastBadHtml holds the URL of the last live stream whose metadata lookup
     * failed or came back empty; isNewHtml compares against it so that stream is not queried
     * again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    /**
     * playlistExpandable is true when the track resources must pass through the playlist manager.
     * statusText is the last text given to setTrackTitle, saved and restored across recreation.
     */
    private boolean playlistExpandable;
    private String statusText;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread, even when they are posted from task callbacks.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    /**
     * Views cached on first lookup. onStop and playTrack null out title and seekBar so they are
     * looked up again, and a null title also makes updateSeekBar refresh the track title text.
     */
    private ImageButton play;
    private ImageButton pause;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    private TextView title;

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265935_activity_title);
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

    /**
     * Writing system settings needs no runtime grant before API 23, so on older releases this
     * always returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                result = true;
            }
            else {
                result = false;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Gates the ringtone option. Only a TelephonyManager reporting PHONE_TYPE_NONE gives false; a
     * missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            result = true;
        }
        else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and to save the result to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or
     * ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio265935_PlaylistManager.class);

        // The starting playlist goes to the manager through its static setter before startService.
        // This way the service expands a list that already carries the stored shuffle and repeat
        // modes and this class's name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265935/playlist_748421_540217_265935";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist defaultPlaylist = expander.build();
        Audio265935_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio265935_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio265935_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio265935_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio265935_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265935_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Starts the refresh progress indicator, or queues it if the menu is not built yet;
        // PLAYLIST_EXPANDED or ERROR_EXPANDING hides it again.
        startService(intent);
        showRefreshItem();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAgeMillis on as the maximum
     * age. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.action.LOAD", null, this,
                Audio265935_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265935_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current list is published through the static setter before the SAVE intent, because the
     * service takes the list from there and not from the intent.
     */
    void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.action.SAVE", null, this,
                Audio265935_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265935_playlist.json");
        Audio265935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A value of -1 in either argument means the swatch has no such color. The background then
     * keeps the layout's color, and applyThemeColors falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int spanColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(spanColor);
    }

    private void applyThemeColors(int swatchSpanColor) {
        // With no swatch color, themeColor comes from the toolbar theme's primary color when that
        // attribute resolves; otherwise it keeps its previous value.
        if (swatchSpanColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = swatchSpanColor;
        }

        // accentColor starts equal to themeColor and is replaced by the theme's secondary color
        // when a toolbar theme exists, with themeColor passed as the fallback.
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Each control is tinted only when it is found, so layouts without some of these ids do
        // not fail.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(themeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in accentColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to themeColor when their modes are on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(themeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265935_activity_title);

        // The controls are inflated from a ViewStub. setInflatedId(NO_ID) lets the inflated root
        // keep its own id instead of taking the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // play and pause are kept in fields because updatePlayPauseVisibility toggles them later.
        // The other buttons only need their click listener.
        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }

        if (play != null) {
            play.setOnClickListener(this);
        }

        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }

        if (pause != null) {
            pause.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);  // Set to "true" for better performance if changes in content do not change the child layout size in the RecyclerView.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state held an item whose info was still being fetched, which
        // changes the max age used for loading below.
        boolean getTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html"
        // and "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line into the title view before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;

        // If the manager is idle, choose how to obtain the playlist. Expandable resources go
        // through the manager service; otherwise the list is built in memory and shown at once.
        if (!Audio265935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265935_track_types,
                    R.array.Audio265935_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog open gives needRefresh true and a max age
                // of 86400000 ms (24 hours). When track info is showing or being fetched, the max
                // age passed is 0.
                boolean needRefresh = !showingTrackInfo && !getTrackInfo;

                long duration = 0;
                if (needRefresh) {
                    duration = 86400000L;
                }

                loadPlaylist(duration);
            }
            else {
                // For a non-expandable list the expander reads the four resource arrays directly,
                // so playlist is set before refreshPlaylistView draws it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265935/playlist_748421_540217_265935";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio265935_track_files, R.array.Audio265935_track_titles,
                        R.array.Audio265935_track_descriptions, R.array.Audio265935_track_types);

                resourceExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy. On a fresh start the expandability is recomputed so the refresh
            // action appears; after recreation the restored flags stand. The playlist itself
            // arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio265935_track_types,
                        R.array.Audio265935_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before gets its progress indicator back.
            if (Audio265935_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // No swatch has arrived yet, so -1 tints the controls with the toolbar theme colors.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is looked up and forced to show as an action with the share icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem exists only while the refresh action is needed. If showRefreshItem ran
        // before the menu was built, startProgressWhenReady makes the progress appear now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL shows as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleMode != null) {
            SubMenu subMenu = itemShuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if (itemRepeatMode != null) {
            SubMenu subMenu = itemRepeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * A true result means the item was handled here; anything else is passed on to super. The
     * shuffle entries apply their mode and still return false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Scroll position and playback state are saved before the list is rebuilt, so
            // refreshPlaylistView can scroll back afterwards.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                String event = getEventName();
                String type = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // The repeat entries act only when a local playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Example: the service holds track "T" that showsUrl with URL "U", giving
            // listening_to("T") + " U". Without a service track, the local current item's text is
            // used. If both are empty, the default text is wrapped in listening_to.
            case R.id.share:
                String s = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no_track placeholder counts as no title, so it is never shared.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }

                        s += currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    s = getNowPlayingText(currentItem);
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackStringId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the local playlist, the service's playlist and the shuffle button, then
     * stores its name under PLAYLIST_MODE for getPlaylistMode. A toast shows only for non-empty
     * text, so menu choices (null) are silent while button taps are announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;
                // The service's list is shuffled only when hasSameTracks says it is not the local
                // list, which was just shuffled above. With no local list it is always shuffled.
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameTracks(playlist);
                }
                else {
                    shuffle = true;
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored in the named preferences file shared by getPlaylistMode and getRepeatMode, not in
        // this activity's own getPreferences file.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only retints with themeColor and keeps the current drawable. SEQUENTIAL and any
     * other mode reset the drawable and use accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service before the local playlist, then the indicator, then the stored
     * REPEAT_MODE preference read by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable and OFF returns to the plain one. ALL_TRACKS ends
     * tinted with themeColor, the later of its two filters.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The preference wins. With a settings object, the stored name (default OFF) goes through
     * valueOf, which throws IllegalArgumentException for an unknown name rather than returning
     * null. The playlist, service and OFF fallbacks run only when settings is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Works like getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default; the fallbacks are
     * reached only without a settings object.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row (0 when none is) under listIndex in this activity's
     * private preferences, plus the playlist's playback state name and current index when a
     * playlist exists. refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. With needsPlaylistRefresh set and a bound service, track 0 starts if
     * the service is stopped, or if it is paused on another playlist; the flag is cleared either
     * way.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265935));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || ((audioService.isPaused() && !isPlaying))) {
                    playTrack(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * True only with a bound service and a local playlist that isSamePlaylist reports as the
     * service's. Seek bar updates, play/pause visibility and service broadcasts are all ignored
     * when it is false.
     */
    boolean isPlayingPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return result;
    }

    /**
     * Hands the new playlist to the audio service, carrying over the current track and player state
     * when the service is already playing a matching playlist.
     */
    private void applyServiceState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match this one, it still continues when
                // isSamePlaylist holds. Otherwise it returns without handing the new list to the
                // service.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept while its item still equals the item being
                    // played. Otherwise the played item is looked up in the new list, first as an
                    // item and then by URL. An index the new list rejects through isValidIndex
                    // leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Whenever the service has a playlist, the new list takes over the service's
                // playback state, so the list rows show the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connect, takes the service out of the binder's reference, refreshes the seek bar and
     * starts the blink if playback is paused. It then reconciles the playlists: an empty service
     * gets the local list without autoplay, and a matching service list replaces the local one so
     * both share one instance.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinkIfPossible();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must show the service's instance too, or row state would
                        // follow the discarded local copy.
                        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh requested before the bind completed starts track 0 now.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // The indicators are redrawn from the stored preferences, which outrank whatever the
            // service reports.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCache("Audio265935_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Binds the playback service with the START action and player type 0, then registers the
     * service, ringtone and playlist-manager receivers. Each step is skipped if it is already
     * done, so repeated starts do not double-bind or double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();

        audioPreference = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this,
                        AudioService.class);

                intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The CATEGORY_DEFAULT category is added to each filter alongside its actions.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so it usually only disables the seek bar; the connection
        // callback calls it again.
        updateSeekBar();
    }

    /**
     * Worked example: title "T", album "A", year "Y" gives "T (A, Y)". Title "T" with artist "B"
     * only gives "T (B)". With no title, the URL alone is used. A non-empty result is wrapped in
     * the listening_to string; otherwise it is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";

        // First, try the title.
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Album comes first when present, followed by artist and year joined with ", ".
                // Without an album the artist comes first, and a year alone stands by itself
                // inside the brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                s = title;

                // When the item showsUrl, the URL follows the title after one space, for example
                // "T (B) U".
                if (item.showsUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
            }
            else {
                // If no title, try the URL or filename.
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    s = item.url;
                }
            }
        }
        
        return (s.length() > 0) ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the sync task, unbinds and unregisters everything onStart set up, and drops the cached title
     * and seek bar views so later code looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio265935_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when the bind was only requested and not yet connected, which
        // still pairs with the earlier bindService call.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        title = null;
        seekBar = null;

        // Collapses the refresh progress and clears any queued request, so no progress is left
        // pending across a stop.
        hideRefreshItem();
    }

    /**
     * BlinkController toggles the current-time label; it is started when playback is found paused.
     */
    private void startBlinkIfPossible() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate, so the names must match on both sides. The
     * scroll offset is read from the live dialog only while track info is showing; otherwise
     * TrackInfoScrollY is absent and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running track-info lookup so its callback does not open dialogs on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Saving here keeps the scroll row and current track up to date before the screen can be
     * stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable playlist, re-syncs with the manager's last status: EXPANDED runs the
     * expansion again and SAVED reloads the file with a 24-hour max age. Any other status does
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio265935_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Makes sure storage may be written before setting the selected track as a sound,
     * asking the user for the permission if needed.
     */
    private void checkStoragePermission(int requestCode, int index) {
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionArg = index;

        // A result other than 0 (PERMISSION_GRANTED) means storage writing is not granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog asks first; only its positive button requests the permission,
            // using the stored pending code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio265935.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionCode);
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            }
            else {
                // The answer arrives in onRequestPermissionsResult under requestCode, where the
                // stored index is used.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        else {
            // Already granted, so the code maps straight to a sound type and the pending pair is
            // cleared afterwards.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionCode = -1;
            this.pendingPermissionArg = -1;
        }
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50, and onActivityResult continues the chain to the storage check. The negative button,
     * any other button or a cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionArg = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. If the grant arrived and an action is pending,
        // the chain continues with the storage check; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingPermissionArg != -1)) {
                    checkStoragePermission(pendingPermissionCode, pendingPermissionArg);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A first grant result of 0 means granted. The pending pair is cleared after every result,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Needs external storage in the "mounted" state, a playlist and a valid index. Live streams
     * are refused, and so are ringtones on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and SetRingtoneReceiver
     * hears back.
     */
    private void setAsSound(int index, int soundType) {
        boolean isExternalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());

        if (isExternalStorageAvailable) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio265935.this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio265935.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent returnData = new Intent(Audio265935.this, SetRingtoneService.class);
                        returnData.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
                        returnData.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        returnData.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(returnData);
                    }
                }
                else {
                    Toast.makeText(Audio265935.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio265935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {

            Toast.makeText(Audio265935.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)),
                Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;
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
     * A null URL gives false, so a live item without a URL is never queried. A URL equal to
     * lastBadHtml also gives false.
     */
    private boolean isNewHtml(String html) {
        boolean result;

        if (html != null) {
            result = !html.equals(lastBadHtml);
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * True only with a bound cache service, a non-empty URL and a file present at the path the
     * cache service maps that URL to.
     */
    boolean isCachedFileAvailable(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * With null metadata or the empty marker (compared by identity), the title is the item's own
     * and the stream block is empty. Example: item "Radio" with song "Song" gives "Radio", two
     * line separators, then "Song". Artist, album and year are always cleared, so their dialog
     * rows hide.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
        if ((metadata == null) || (metadata == TrackInfo2.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Five lines of stream status: online or offline, current and unique listeners, peak,
            // maximum and bitrate.
            trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main handler. The
     * posted code closes progress dialog 3, fills the fields, resets the scroll to the top and
     * opens dialog 2, whose onPrepareDialog fills the view.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = getEventName();
                    String type = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local playlist's cursor moves and the list redraws.
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2 : // Dialog for viewing track info.
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                result =
                        new AlertDialog.Builder( this )
                                .setCancelable(true)
                                .setView( trackInfoView )
                                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( DialogInterface dialog, int which ) {
                                        showingTrackInfo = false;
                                    }
                                } )
                                .setOnCancelListener( new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel( DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                } )
                                .create();
                break;
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // showDialog(3) builds a new one.
            case 3 : // Progress dialog for getting track info.
                result = new ProgressDialog(this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default :
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, so the dialog always reflects the current
        // trackInfo fields.
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                        if (textView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                textView.setText(trackInfoTitle);
                            }
                            else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Artist, album, year, stream info and description each show their
                        // heading, divider line and text only when the value is non-empty;
                        // otherwise all three are GONE.
                        View line = trackInfoView.findViewById(R.id.artist_heading);
                        View line2 = trackInfoView.findViewById(R.id.artist_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        line = trackInfoView.findViewById(R.id.album_heading);
                        line2 = trackInfoView.findViewById(R.id.album_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        line = trackInfoView.findViewById(R.id.year_heading);
                        line2 = trackInfoView.findViewById(R.id.year_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        line = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        line = trackInfoView.findViewById(R.id.description_heading);
                        line2 = trackInfoView.findViewById(R.id.description_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                                if (scrollView != null)	{
                                    // Posted so the scroll runs after the new text has been laid
                                    // out; scrolling sooner could be clamped to the old content
                                    // height.
                                    scrollView.post(
                                            new Runnable()	{
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                                }
                            }
                        }
                        else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            // Preparing the progress dialog is what starts the lookup. Live streams use
            // MetadataTask unless the URL is lastBadHtml, and other items use the asset or remote
            // tag readers. Every failure path removes dialog 3.
            case 3:
                final AudioItem curItem = pendingTrackItem;
                if (curItem != null) {
                    if (curItem.source.isLive()) {
                        if (isNewHtml(curItem.url)) {
                            pendingTrackItem = curItem;
                            trackInfoTask = new MetadataTask(new TaskCallback<TrackInfo2>() {
                                @Override
                                public void onTaskComplete(TrackInfo2 metadata) {
                                    if (metadata != null) {
                                        // An empty-marker result marks the URL as bad, so the next
                                        // request skips the lookup and shows the item's own info;
                                        // a real result clears the mark. A null result also marks
                                        // it bad but opens no dialog.
                                        lastBadHtml = (metadata == TrackInfo2.empty()) ? curItem.url : null;
                                        showTrackInfo(curItem, metadata);
                                    }
                                    else {
                                        lastBadHtml = curItem.url;
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(3);
                                    }
                                }
                            });
                            ((MetadataTask) trackInfoTask).execute(curItem.url);
                        } else {
                            // A stream already known to give nothing opens the dialog with empty
                            // metadata straight away.
                            showTrackInfo(curItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = curItem;
                        // The tags are shown by the screen's track info listener.
                        TaskCallback<AudioItem> fileInfoCallback = new TaskCallback<AudioItem>() {
                            @Override
                            public void onTaskComplete(AudioItem metadata) {
                                if (metadata != null) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    new Audio265935_TrackInfoLoadedCallback(Audio265935.this, curItem).onTaskComplete(metadata);
                                }
                                else {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when it is non-empty;
                        // example: folder "f" and URL "a.mp3" open "f/a.mp3".
                        if (curItem.isAsset()) {
                            trackInfoTask = new AssetTrackInfoTask(fileInfoCallback);

                            try {
                                String fileName = curItem.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                ((AssetTrackInfoTask) trackInfoTask).execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio265935.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            trackInfoTask = new RemoteTrackInfoTask(fileInfoCallback);
                            ((RemoteTrackInfoTask) trackInfoTask).execute(curItem.url);
                        }
                    }
                }
                else {
                    // No pending item means there is nothing to look up, so the dialog is closed
                    // with an error toast.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio265935.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            default :
                break;
        }
    }

    /**
     * Negative positions are ignored; any other position starts playback of that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            String event = getEventName();
            String type = getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id chooses the action in onContextItemSelected, and the item id carries the row
     * position. Group 6 is track info, added only when the item exists; 1 is ringtone (only with
     * telephony), 2 notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean result;

        // An item id of -1 carries no playlist position and goes to super. For every other item,
        // the group id selects the action and the item id is the position given in
        // onCreateItemContextMenu.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // With write-settings access the chain goes straight to the storage check.
                // Otherwise the settings request stores the code and position and resumes from
                // onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent;
                        if (playlist != null) {
                            // Share text is built from the item itself, so it works for rows that
                            // are not playing.
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String s = getNowPlayingText(item);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackStringId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            item.source.isLive();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it when done.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an intent carrying AUTOPLAY true starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String event = getEventName();
                            String type = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download the track only.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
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
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart the track from the beginning.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // The cached resume position is reset to 0 even for a track that is
                            // not playing, provided the cache service is bound. The list redraws
                            // only when something actually changed.
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.url);
                                break;
                            }

                            Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Groups not listed here return super's answer directly, skipping the result =
                    // true below.
                    return super.onContextItemSelected(menuItem);
            }

            result = true;
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * The item is read from the adapter, so nothing plays before the adapter exists. Autoplay is
     * turned off and startIndex set to 0 before the PLAY intent carries the index. When the
     * service is not bound, the same intent is used to bind, and the seek bar then updates on
     * connect.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar write the new track
                // title.
                title = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks up the seek bar on every call. It is enabled only while the service plays this
     * playlist. With a track, max becomes the duration and progress the position (-1 shows 0:00),
     * and while playing progressUpdater is scheduled one second later.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (title == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not;
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String time) {
        if (currentTime == null) {
            currentTime = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTime != null) {
            currentTime.setText(time);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. It is started on pause
     * and stopped, with the label left visible, on preparing, stopped or playing.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTime != null) {
                if (blinkVisible) {
                    currentTime.setVisibility(View.VISIBLE);
                }
                else {
                    currentTime.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Starts false, so the first blink step hides the label.
     */
    private boolean blinkVisible = false;

    private void setTotalTimeText(String time) {
        if (totalTime == null) {
            totalTime = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTime != null) {
            totalTime.setText(time);
        }
    }

    /**
     * statusText is stored first, so the text is saved for recreation even when the title view is
     * not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (this.title == null) {
            this.title = (TextView) findViewById(R.id.track_title);
        }
        
        if (this.title != null) {
            this.title.setText(title);
        }
    }

    /**
     * Exactly one of play and pause shows: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();

        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }

        if (play != null) {
            if (playingPlaylist) {
                play.setVisibility(View.GONE);
            }
            else {
                play.setVisibility(View.VISIBLE);
            }
        }

        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }

        if (pause != null) {
            if (playingPlaylist) {
                pause.setVisibility(View.VISIBLE);
            }
            else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The expanded action view serves as the progress indicator. Without a menu yet, the request
     * is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /** The track info dialog opens scrolled to the top. */
    static void prepareTrackInfoDialog(Audio265935 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (lastToast == null) {
                lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (lastToast != null) {
                lastToast.setText(message);
                lastToast.show();
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing. It returns whether anything changed, so onPostExecute can
     * redraw. activity is dereferenced without a null check, so it must be assigned before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio265935 activity;

        @Override
        protected final Object doInBackground(Object[] spec) {

            boolean dirty = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With the download check off, exists stays false, so each entry marked downloaded
                // is set back to not downloaded.
                boolean deleteFinished = CacheSettings.isDownloadCheckEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When another playlist is playing, AudioItem.empty() takes the place of
                        // the current item in the isSameTrack comparisons.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on every item, so onStop's cancel ends it at the
                    // next item.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            CacheItem cacheItem = null;
                            boolean inCache = activity.audioCacheService.contains(url);

                            if (inCache) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (deleteFinished) {
                                        exists = activity.isCachedFileAvailable(url);
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded again when auto-download is on,
                                // but never for live sources.
                                if (resumeQueued && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylistPlaying || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // AudioService not available.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            CacheItem cacheItem = null;
                            boolean inCache = activity.audioCacheService.contains(url);
                            if (inCache) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (deleteFinished) {
                                        exists = activity.isCachedFileAvailable(url);
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                boolean isPlaylist = (activity.playlist != null);
                boolean isCache = (activity.audioCacheService != null);
            }
            
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object spec) {
            boolean dirty = (Boolean) spec;
            // A cancelled task never triggers a redraw, even if it had already changed entries.
            if (!isCancelled()) {
                if (dirty) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseVisibility(true);

                            if (blinker != null) {
                                if (currentTime != null) {
                                    blinker.stop();
                                    currentTime.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);

                            if (blinker != null) {
                                if (currentTime != null) {
                                    blinker.stop();
                                    currentTime.setVisibility(View.VISIBLE);
                                }
                            }

                            // On stop, a real track title is cleared, while the no_track
                            // placeholder stays.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Playing:
                            // updateSeekBar also restarts progressUpdater while playing.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);

                            if (blinker != null) {
                                if (currentTime != null) {
                                    blinker.stop();
                                    currentTime.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the list so the row indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Non-empty text is blanked while
                    // the service is stopped and a real title is showing.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // isPlaying is true when the service has no playlist or holds one matching the old
            // local list; the new list is then handed to the service again. The modes are captured
            // before replacement and reapplied, because the loaded list may carry others.
            if ("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember the player and playlist states.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaying = (servicePlaylist == null ? true
                            : servicePlaylist.isSamePlaylist(playlist));
                }

                // Remember the user-configurable modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the new playlist.
                Playlist newPlaylist = Audio265935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply user-configurable modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServiceState(playlist);

                    refreshPlaylistView();

                    shuffleMode = getPlaylistMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // Writes the loaded list straight back to the file.
                    savePlaylistToFile();

                    // This can only be true with a bound service, so audioService is non-null
                    // here.
                    boolean needsRefresh = isPlaying;
                    if (needsRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember the player and playlist states.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaying = (servicePlaylist == null ? true
                            : servicePlaylist.isSamePlaylist(playlist));
                }

                // Remember the user-configurable modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get our new playlist.
                Playlist newPlaylist = Audio265935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Use it.
                    playlist = newPlaylist;

                    // Apply user-configurable modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServiceState(playlist);

                    refreshPlaylistView();

                    shuffleMode = getPlaylistMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    boolean needsRefresh = isPlaying;
                    if (needsRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status. Only ERROR_EXPANDING acts, by hiding the
                // refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
