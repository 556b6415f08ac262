/*
 * Runs a playlist screen: rows in a RecyclerView, a seek bar, and play, pause, previous, next,
 * shuffle and repeat controls, all backed by a bound AudioService that does the actual playback.
 * The playlist is built directly from resource arrays, or, when Playlist.isExpandable says so, it
 * is loaded from or expanded into a JSON file by the Audio265943_PlaylistManager service, which
 * reports back through broadcasts that PlaylistManagerReceiver turns into a new playlist field.
 * onStart binds the player and registers the receivers, and onStop saves, unbinds and unregisters
 * them; between those calls audioService, playlist and the cached views are the shared state most
 * methods read. The row context menu and the track info dialogs (ids 2 and 3) run short flows: a
 * fetch task feeds the info dialog, and a permission chain ends in SetRingtoneService.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * Plays audio tracks from a list provided in the string array identified by R.array.Audio265943_track_files.
 */
public class Audio265943 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable is its only use here.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Cancelled and cleared in onStop so that no cache reconciliation outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset, so it is null until the info dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, saved across recreation and applied after the
	 * description text is set; showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are what dialog 2 shows, written by showTrackInfo, saved in
	 * onSaveInstanceState and restored in onCreate; a null or empty value hides its row, except
	 * the title, which falls back to a placeholder.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track that dialog 3 is fetching info for; it is set before showDialog(3) and cleared
	 * when the fetch completes, fails or is cancelled. It is saved as a Parcelable so a fetch cut
	 * off by recreation is known about in onCreate.
	 */
	AudioItem pendingTrackItem;

    /**
     * The running metadata or tag fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch came back empty; isNewErrorHtml compares
	 * against it so the same stream is not fetched again right away. Declared volatile so a write
	 * is visible to other threads.
	 */
	volatile String lastErrorHtml;

	private static boolean isFirstLaunch = true;
	/**
	 * Last non-default background colour from the toolbar swatch, applied to the music controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
	 * can start the spinner once the item is created; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next point where both the playlist and the service are ready starts track 0;
	 * onCreate resets it to false.
	 */
	private boolean waitingForPlaylist;
	/**
	 * Whether the playlist comes from the manager service (load or expand) rather than being built
	 * in place from resource arrays.
	 */
	private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause, marking a
	 * configuration change in progress.
	 */
	private boolean configChanging;
    /**
     * Refresh item kept from onCreateOptionsMenu; its action view is expanded as a busy indicator
     * while the playlist is expanding.
     */
    private MenuItem refreshMenuItem;

	/**
	 * True while the info dialog should be on screen; OK and cancel clear it. When it is restored
	 * as true, onCreate reloads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoadTask pendingCacheLoad;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it survives
	 * recreation; the receivers compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * Passed to ShareTextHelper.getDefaultText whenever no track text can be built for sharing.
	 */
	int fallbackSourceId = -1;
	/**
	 * Request codes 1 to 3 serve both as permission request codes and as markers for which sound
	 * to set; requestStorageThenSetSound and onRequestPermissionsResult map them to
	 * RingtoneManager types. Code 50 identifies the return from the write-settings screen.
	 */
	private static final int RC_SET_RINGTONE = 1;
	private static final int RC_SET_NOTIFICATION_SOUND = 2;
	private static final int RC_SET_ALARM_SOUND = 3;
	private static final int RC_WRITE_SETTINGS = 50;

	/**
	 * Remember which sound type and playlist row a permission flow is for, across dialogs and
	 * activity results; -1 means nothing is pending, and every outcome resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One reused Toast, so rapid shuffle or repeat taps replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colours start at a fixed value and are replaced by applyToolbarColors, which onCreate
	 * calls; the play, pause, previous and next icons use the active colour, and shuffle and
	 * repeat use the inactive one unless their mode is on.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Null until playerConnection connects; most handlers check it before talking to the player.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind twice while a
	 * connection is pending and onStop unbinds even if the connection never arrived.
	 */
	private boolean bindRequested = false;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so there is at most one registration at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Gate both the context menu entries and their handlers; with these defaults only the share
	 * and track info entries appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Which visibility the blink runnable applies on its next run.
	 */
	private boolean blinkVisible = false;

    /**
     * Bound cache service, or null; download, delete and position actions fall back to service
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * On connect it takes the service from the binder and points it at this screen's cache file;
	 * on disconnect it clears the bound flag and any pending cache load.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through its serviceReference, so the cast works only
			// with binders of type ServiceBinder.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Selects the cache file named after this activity, "Audio265943_cache.dat".
			audioCacheService.switchCache("Audio265943" + "_cache" + ".dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCacheLoad = null;
		}
	};

    /**
     * Each run flips the current time label between visible and invisible; start is called when
     * playback is paused and stop when it plays, prepares or stops.
     */
    private BlinkController blinkHelper = new BlinkController(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        // Toggled after being applied, so consecutive runs alternate.
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Created while the activity's fields are initialised on the UI thread, so runnables posted to
     * it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display; -1 means no display was found.
     */
    private int displayRotation = -1;

    /**
     * Polls the service every second while it is playing and mirrors the position on the seek bar
     * and the time label. It reschedules itself only while isPlaying is true, so pausing or
     * stopping ends the loop without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
        public void run() {
		    if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none yet; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // SeekBar clamps progress into its range, so -1 shows as the start of the
                        // bar.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar itself; because onStop nulls seekBar, a run after
                        // onStop skips the whole block and does not reschedule.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * A background of -1 means the swatch gave no colour, so the controls bar keeps its previous
	 * background; the foreground is passed on, and -1 there makes applyToolbarColors use the theme
	 * colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

        // Tints every control; the shuffle and repeat icons may be re-tinted afterwards by their
        // update methods.
        applyToolbarColors(fgColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Finds the controls, restores saved state, then either builds the playlist in place or asks
	 * the manager service for it. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio265943_activity_title);

        // The controls are a ViewStub with the music controls layout; after inflation the stub is
        // gone, so later findViewById(R.id.music_controls) calls see the inflated views instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

		// Play indicator button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each button is optional; a layout without it just gets no listener. All click handling
		// goes through onClick.
		if (playButton != null) {
            playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
		}

		// Prev indicator button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
            prevButton.setOnClickListener(this);
		}

		// Next indicator button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
            nextButton.setOnClickListener(this);
		}

		// Shuffle indicator button
		ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
            shuffleImageButton.setOnClickListener(this);
		}

		// Repeat indicator button
        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatImageButton != null) {
            repeatImageButton.setOnClickListener(this);
		}

        // The recycler is required; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set to true when a track info fetch or dialog was under way before recreation, which
        // forces a fresh playlist load below.
        boolean infoChanged = false;
        // Rows do not change the recycler's own size, letting it skip layout passes on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Keys here must match those written in onSaveInstanceState; a missing string comes back
		// as null.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True if a fetch was pending, otherwise the restored dialog flag.
			infoChanged = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the restored title so the controls show it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			// These flags come from the bundle only on recreation; a fresh start computes them
			// below.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every create, so track 0 is never auto-started from a previous instance's
		// request.
		waitingForPlaylist = false;
        // The manager is asked for the playlist only when it is not already loading or expanding
        // one. Otherwise the result of the running job arrives through PlaylistManagerReceiver
        // after onStart registers it.
        if (!Audio265943_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265943_track_types, R.array.Audio265943_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24*3600*1000 is 86,400,000 ms, one day, so a saved JSON up to a day old is
                // accepted; with a dialog in play the age limit is 0.
                long maxAgeMillis = (showingTrackInfo || infoChanged) ? 0 : 24*3600*1000;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built in place from the four resource arrays, with
                // modes read from shared preferences and the activity class name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265943/playlist_748421_540217_265943";

                expander = expander.withResources(this, R.array.Audio265943_track_files,
                        R.array.Audio265943_track_titles, R.array.Audio265943_track_descriptions,
                        R.array.Audio265943_track_types);
                expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                // Creates the adapter on first use and restores the list's scroll position.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are computed now; after recreation they were restored
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio265943_track_types, R.array.Audio265943_track_files);
            }
            // Shows the busy indicator only for an expansion, not for a plain load.
            if (Audio265943_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is only read when a default display is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio265943_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{}

	/**
	 * Keys must match the ones onCreate reads; the track item is written only when a fetch is
	 * pending, so its absence means none was.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live only while the dialog is showing; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist );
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
	 * Runs when the screen returns from stopped; for expandable playlists it acts on the manager's
	 * last status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio265943_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expansion through expandPlaylist, which also shows the busy
            // indicator.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // SAVED reloads the saved JSON, accepting a file up to one day (86,400,000 ms)
                // old.
                loadPlaylist(24 * 3600 * 1000);
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the first visible row, playback state and current track before the screen may be
	 * stopped, then ends any configuration-change marking.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Called by the framework only for a configuration change, so the flag holds until the
	 * following onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Order matters here: the playlist is saved before receivers go away, the player is unbound,
     * and the cached views are dropped so the next onStart finds them again.
     */
    @Override
	protected void onStop() {
		super.onStop();

        // Saving is skipped while the manager is saving or expanding, so a running job is not
        // overwritten.
        if (playlistExpandable && !Audio265943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection has not arrived yet, so a pending bind is not leaked.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

		// Nulling these makes updateProgressUi and setTrackTitle look the views up again, and
		// makes a pending progressUpdater run do nothing.
		trackTitleView = null;
		seekBar = null;

        // Collapses the refresh spinner; onRestart shows it again if an expansion is restarted.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running has nowhere to report after destruction, so it is cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

	/**
	 * Binds AudioService and registers the three receivers before refreshing the progress UI;
	 * updateProgressUi runs again from onServiceConnected once the binding is ready.
	 */
	@Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested guards against a second bind while the first one is still connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Player broadcasts: state, now-playing text, position, track change and error.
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Results of the manager's load, expand and save jobs.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// With the service not yet connected this only disables the seek bar.
		updateProgressUi();
	}

	/**
	 * Managed dialogs: id 2 shows track info and id 3 is the progress dialog shown while info is
	 * fetched. The actual content work happens in onPrepareDialog, which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater li = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Only acts when a task exists; without one the dialog is just
							// cancelled.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					} );
				return progressDialog;
			}

		}
		return super.onCreateDialog(id);
	}

	/**
	 * For id 2 it fills the info rows from the trackInfo fields; for id 3 it starts the fetch for
	 * pendingTrackItem, so showDialog(3) is what triggers a fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filled only while the dialog is meant to be visible and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Heading, divider line and text of each section are shown or hidden together,
                // driven by whether the value is non-empty; the album, year, stream info and
                // description sections below follow the same pattern.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is restored only when the description is present, since that
                        // is the part long enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
		}
		else if (id == 3)  {
			// Copied to a final local so the callbacks below capture the item even after the field
			// is cleared.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {

                // Live streams get stream metadata; other items get file tags.
                if (audioItem.source.isLive()) {
					// A stream whose last fetch came back empty is not fetched again;
					// showTrackInfo is given empty info instead.
					if (isNewErrorHtml(audioItem.url)) {
						this.pendingTrackItem = audioItem;
                        TaskCallback<TrackInfo2> taskListener = new TaskCallback<TrackInfo2>() {
							@Override
							public void onTaskComplete(TrackInfo2 trackInfo2) {
								showTrackInfo(audioItem, trackInfo2);
							}
						};
                        // The callback hands the result to showTrackInfo, which removes this
                        // progress dialog and opens dialog 2.
                        MetadataTask task = new MetadataTask(taskListener);
						trackInfoTask = task;
						task.execute(audioItem.url);
					}
					else {
						// Skips the network fetch; the dialog shows only the item's title and
						// description.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else {
					// Tags for files are read by a task whose result goes to
					// Audio265943_TrackInfoDialogListener rather than to showTrackInfo.
					this.pendingTrackItem = audioItem;
					TaskCallback<AudioItem> taskListener = new TaskCallback<AudioItem>() {
						// The tags are shown by the screen's track info listener.
						@Override
						public void onTaskComplete(AudioItem tags) {
							trackInfoTask = null;
							pendingTrackItem = null;
							new Audio265943_TrackInfoDialogListener(Audio265943.this, audioItem).onTaskComplete(tags);
						}

						public void onTrackInfoProgress(int bytesRead) {
						}
					};

					// Bundled assets are read through an AssetFileDescriptor; everything else is
					// fetched by URL.
					if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(taskListener);
						trackInfoTask = task;
						try {
							// The asset path is the playlist folder joined to the item URL; for
							// example folder "music" and URL "a.mp3" give "music/a.mp3", while a
							// null or empty folder leaves the URL as it is.
							String assetBaseFolder = (playlist != null) ? playlist.folder : null;
							String assetRelativePath = audioItem.url;
							if (assetBaseFolder != null && !"".equals(assetBaseFolder)) {
								assetRelativePath = assetBaseFolder + "/" + assetRelativePath;
							}
							AssetManager assetManager = getAssets();
							AssetFileDescriptor fd = assetManager.openFd(assetRelativePath);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
							trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted rather than removed at once, because this runs inside the
                                // showDialog call that is preparing the dialog.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
					}
					else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskListener);
						trackInfoTask = task;
						task.execute(audioItem.url);
					}
				}
			}
			else {
                // No pending item means there is nothing to fetch, so the dialog is removed on the
                // next pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Checks the sub-menu entries that match the modes stored in shared preferences each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int modeMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem itemToCheck = shuffleSubMenu.findItem(modeMenuItemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				// An unknown mode checks "off", the same as OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				int modeMenuItemId;
				switch (mode) {
					case OFF:
						modeMenuItemId =  R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						modeMenuItemId =  R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeMenuItemId =  R.id.repeat_mode_single;
						break;
					default:
						modeMenuItemId =  R.id.repeat_mode_off;
						break;
				}

				MenuItem itemToCheck = repeatSubMenu.findItem(modeMenuItemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon; otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; if a spinner was requested before
		// the menu existed, it is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handled items set result to true; items that leave it false, including the shuffle entries,
	 * are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// Saves the scroll position and state, then starts a full re-expansion of the playlist
			// with the busy indicator showing.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				result = true;
				break;
			}

			// Stop goes to the service as a start-service intent carrying its stop action.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			// The mode is applied, but false is returned so the superclass also sees the
			// selection.
			case R.id.shuffle_mode_off:
				result = false;
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				result = false;
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat entries are handled only when a playlist exists; otherwise the superclass
			// gets them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					result = true;
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					result = true;
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					result = true;
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;

			// Always shows the "no current track" message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The share text is chosen in order: the service's current title (plus URL when
			// shown), then this playlist's current item, then the default text from
			// ShareTextHelper.
			case R.id.share:
				String trackTitle = "";
				// A title equal to the no_track string is not shared as a track name.
				if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.showsUrl()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += item1.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service has no track; buildListeningText already wraps
					// the text in the listening_to string.
					trackTitle = buildListeningText(playlist.getCurrentItem());
				}

				// An empty result at this point means neither the service nor the playlist gave
				// any text.
				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to,
							ShareTextHelper.getDefaultText(this, fallbackSourceId));
				}
				
				// Plain-text ACTION_SEND, so any app that accepts text can receive it.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

				startActivity(intent);

				result = true;
				break;

			default:
				result = false;
				break;

		}

		// An unhandled item is passed on to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// Items added in onCreateItemContextMenu use the playlist position as item id and the
		// action as group id. A -1 id goes straight to super.
		final int position = item.getItemId();
		// Every handled group ends with result set to true; unknown groups return the superclass
		// result directly.
		if (position != -1) {
			switch (item.getGroupId()) {
				// onCreateItemContextMenu adds only groups 1 to 4 and 6. Groups 11 to 19 are
				// handled here for menus built with the same numbering.
				case 1: // Set Ringtone
					// Setting a ringtone first needs WRITE_SETTINGS; when it is missing the user
					// is sent to the system settings page, and onActivityResult continues with the
					// storage permission step.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetSound(RC_SET_RINGTONE, position);
						}
						else {
							requestWriteSettingsThenSetSound(RC_SET_RINGTONE, position);
						}
					}
					break;

				case 2: // Set Notification Sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetSound(RC_SET_NOTIFICATION_SOUND, position);
						}
						else {
							requestWriteSettingsThenSetSound(RC_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;

				case 3: // Set Alarm Sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetSound(RC_SET_ALARM_SOUND, position);
						}
						else {
							requestWriteSettingsThenSetSound(RC_SET_ALARM_SOUND, position);
						}
					}
					break;

				// Builds the share text from the selected row rather than the current track.
				case 4: // Share selected
					if (shareEnabled) {
						Intent intent = null;

						// A missing playlist or row gives an error toast and no intent is sent.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String trackTitle = buildListeningText(audioItem);

								if (trackTitle.length() == 0) {
									trackTitle = getString(R.string.listening_to,
											ShareTextHelper.getDefaultText(this, fallbackSourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Only stores the item and shows the progress dialog; the fetch itself starts in
				// onPrepareDialog.
				case 6: // Show track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							track.source.isLive();
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					break;

				// Live streams and non-downloadable items are skipped. With a bound cache service
				// the download runs at once; otherwise a DOWNLOAD intent with AUTOPLAY set to true
				// starts the cache service.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.url, false, true);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item1.url);
								cacheIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as download and play, but with autoplay off.
				case 12: // Download
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.url, false, false);
							}
							else {
								Intent intent1 = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item1.url);
								intent1.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
								startService(intent1);

							}
						}
					}
					break;

				// Cancelling needs the bound service; without it nothing happens.
				case 13: // Cancel Download
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.url);
						}
					}
					break;

				// Cached and streamed items both go through playTrack; the player chooses the
				// source.
				case 14: // Play downloaded
					playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
					break;

				case 15: // Play
					playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
					break;

				// Acts only when the row belongs to the list the service is playing, so pausing a
				// row of another list does not pause unrelated playback.
				case 16: // Pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isValidIndex(position)) {
						// Resetting startIndex and turning autoplay off before the pause intent
						// keeps the service from starting another track on its own.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isValidIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// If the service plays this list, it seeks to 0 and the cached position is
				// cleared; otherwise only the cached position is cleared. Rows are redrawn when
				// either happened.
				case 18: // Reset position
					if (audioService != null && playlist != null) {
						// matchesCurrent is reused afterwards to mean "something changed".
						boolean matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isValidIndex(position);
						if (matchesCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUrl(position), 0);
							}
						}
						else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUrl(position), 0);
							matchesCurrent = true;
						}
						else {
							matchesCurrent = false;
						}
						if (matchesCurrent) {
							RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
							if (currentAdapter != null) {
								currentAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached file through the bound service, or by a DELETE intent when it
				// is not bound.
				case 19: // Delete cached
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item1.url);
							}
							else {
								Intent intent1 = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item1.url);
								startService(intent1);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// Reached by every handled group, whether or not its action did anything.
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * On connect it reconciles the two playlists: a non-empty service list that is the same
	 * playlist replaces the local one and keeps its position and state; an empty or missing
	 * service list is replaced by the local one; a different non-empty list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder holding the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Now that the service exists, the seek bar, title and times can be filled.
			updateProgressUi();

			// Update UI for paused service
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused player makes the time label blink as soon as the screen reconnects.
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Both must exist; the list may still be loading from the manager when the connection
			// arrives.
			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				if (savedPlaylist != null && savedPlaylist.size() != 0) {

					// The service's list object is adopted so the adapter shows its current track
					// and playback state.
					if (playlist.isSamePlaylist(savedPlaylist)) {
						playlist = savedPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(savedPlaylist);
						}
					}
				}
				else {
					// The service had no tracks, so it takes this screen's list, with autoplay
					// off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending request to start playing is honoured now that both parts are ready.
				if (waitingForPlaylist) {
					playTrack(0);
					waitingForPlaylist = false;
				}
			}

			// Icons follow the modes stored in shared preferences, not the service's.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

    /**
     * Re-finds the seek bar on each call, then enables it only when the service plays this list,
     * fills the bar and both time labels, starts progressUpdater while playing and installs the
     * seek listener.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service playing another list leaves the seek bar disabled.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the view reference is null, which happens
                    // after onStop or playTrack.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    // -1 means no position yet; the bar and the label go to the start.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // -1 means the duration is unknown, shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second polling; it stops by itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seeking is sent only while the service still plays this list; the label follows
                // the user's drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is known to be non-null on this branch.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                // Without a service, or with one playing another list, the bar cannot be moved.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the name from lower-cased "Audio", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a share line: title first, then the non-empty artist, album and year in parentheses,
     * then the URL when the item shows it. Title "T", artist "A" and year "Y" give "T (A, Y)";
     * album "B" alone gives "T (B)". The result is wrapped in listening_to, or "" when there is
     * nothing to say.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With none of the three fields, the title stands alone without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = title + " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                else {
                    trackName = title;
                }

                // trackName is never empty here, so the URL always follows a space.
                if (audioItem.showsUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.url;
                }
            }
            else {
                // Without a title the URL alone is used, and no URL gives "".
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    trackName = audioItem.url;
                }
                // else safe default == ""
            }
        }
        // else safe default == ""

        trackName = (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
        // Empty text stays "", so callers can detect it and fall back to the default text.
        return trackName;
    }

    /**
     * Asks the manager to load Audio265943_playlist.json; the outcome comes back as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.action.LOAD", null, this, Audio265943_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265943_playlist.json");
        // A maxAgeMillis of 0 accepts no saved file of any age.
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts an empty template playlist (path, modes, class name) in the manager's current slot,
     * then sends the resource ids of the track arrays so the service expands them and saves the
     * JSON file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265943_PlaylistManager.class);

        // Unlike in onCreate, withResources is not called here; the arrays travel as ids in the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265943/playlist_748421_540217_265943";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio265943_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids of the files, titles, descriptions and types arrays, which must have
        // matching lengths for rows to line up.
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265943_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265943_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265943_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265943_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265943_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * On the first call it creates the adapter with this activity as both click and context menu
     * listener; later calls only swap the playlist. It then restores the saved scroll row and may
     * start track 0 if a start was pending.
     */
    void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once per recycler; later playlists reuse it.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,this, playlist, R.layout.audio_list_row_audio265943);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is private to this activity; savePlaybackState writes the same
			// "listIndex" key.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// 0 is the top row when no index was saved.
				int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
			}

			// Consumes a pending start only when the service is connected.
			if (waitingForPlaylist
					&& playlist != null && audioService != null) {
				Playlist existing = audioService.getPlaylist();

				boolean sameList = playlist.isSamePlaylist(existing);
				// Playback is started when the service is still preparing, or paused on a
				// different list; for example, paused on this same list leaves the pause alone.
				boolean playbackInterrupted = audioService.isPreparing()
						|| (audioService.isPaused() && !sameList);

				if (playbackInterrupted) {
					playTrack(0);
				}
				waitingForPlaylist = false;
			}
		}
	}

	/**
	 * Negative positions, such as the recycler's NO_POSITION of -1, are ignored.
	 */
	@Override
    public void onItemClick(int position) {
	    if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
	}

    /**
     * Entries use the row position as item id and the action as group id, which
     * onContextItemSelected decodes; nothing is added for an invalid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                contextMenu.setHeaderTitle(title);
                // The track info entry is offered only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device that can make calls.
            if (ringtoneEnabled) {
                if (isVoiceCapable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Clears the fetch state, then does all UI work in a runnable posted to the main handler, so
	 * it may be called from any thread. It removes the progress dialog, fills the trackInfo fields
	 * and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		// handler is final and set at construction, so this check always passes.
		if (handler != null) {
			handler.post(new Runnable() {
			    @Override
			    public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // Empty info is detected by reference against TrackInfo2.empty(), the same
                    // value passed when a repeat fetch is skipped.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The title becomes the item title, a blank line and the song title;
                        // "Radio" and "Song" give "Radio", an empty line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator
                                    + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online.
                        String metadataStatus = info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each from its own formatted string.
                        trackInfoShoutcast =
                                metadataStatus + separator
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + separator
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + separator
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + separator
                                        + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams carry no artist, album or year here, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The scroll restarts at the top for each new track.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Remembers a stream whose fetch gave nothing, so isNewErrorHtml skips it next
                    // time.
                    if (isNewErrorHtml(item.url) && (info == null || info == TrackInfo2.empty())) {
                        lastErrorHtml = item.url;
                    }
                }
            });
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF. The
	 * fallbacks below run only if the preferences object is null, since Enum.valueOf throws for an
	 * unknown name rather than returning null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String defaultVal = Playlist.RepeatMode.OFF.name();
            // The stored value is the enum constant's name, as written by applyRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultVal));
        }
        // Fallback order: the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }
        return repeatMode;
    }

	/**
	 * Same scheme as getRepeatMode, using the PLAYLIST_MODE key written by applyShuffleMode, with
	 * SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String defaultVal = Playlist.ShuffleMode.SEQUENTIAL.name();
            // Enum.valueOf throws for a stored name that matches no constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultVal));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

	/**
	 * Carries the current track and playback state from the service's old list into a newly loaded
	 * list, then gives the new list to the service.
	 */
	private void restorePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no old list, the new list goes to the service unchanged.
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null) {
                Playlist.prepare();

                // Both callers assign the playlist field before calling, so this compares the
                // service's list with the new one; a match keeps the new list's own index.
                if (!oldAudioServicePlaylist.matches(playlist)) {
                    // A list that is neither matching nor the same playlist is left alone, and the
                    // service keeps its list.
                    if (!oldAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URL.
                    int saveIndex = oldAudioServicePlaylist.getCurrentIndex();
                    if (saveIndex == -1
                            || !AudioItem.isSameItem(oldAudioServicePlaylist.getItem(saveIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the old index is 3 but the service is playing the
                            // item now at 5 in the new list, saveIndex becomes 5.
                            saveIndex = newPlaylist.indexOf(currentItem);
                            if (saveIndex == -1) {
                                saveIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            saveIndex = -1;
                        }
                    }

                    // Checking isValidIndex means a -1 or out-of-range index leaves the new list's
                    // own current index as it is.
                    if (newPlaylist.isValidIndex(saveIndex)) {
                        // An index of -1 or one out of range leaves the new list's own index.
                        newPlaylist.setCurrentIndex(saveIndex);
                    }
                }
                // Copied whenever the service had an old list, matching or not.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
			// The service always gets the new list once it has passed the checks above.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * Puts the current playlist in the manager's slot and asks it to write the JSON file; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.action.SAVE", null, this, Audio265943_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265943_playlist.json");

        // The manager reads the playlist from this static slot rather than from the intent.
        Audio265943_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

	/**
	 * Stores the first fully visible row, the playback state and the current track in this
	 * activity's private preferences; refreshPlaylistView reads "listIndex" back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example during a fling, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);

					if (playlist != null) {
						// Stored as the enum name, for example "Paused".
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// can be killed after onPause.
					edit.commit();
				}
			}
		}
	}

	/**
	 * Reads as (service and playlist both non-null) ? same playlist : false, so it never
	 * dereferences a null.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
                && playlist != null
				? playlist.isSamePlaylist(audioService.getPlaylist())
				: false;
	}

	/**
	 * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so the check passes.
	 */
	private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }
        return allowed;
    }

	/**
	 * Devices whose phone type is PHONE_TYPE_NONE, such as tablets without telephony, cannot set a
	 * ringtone; a null manager is treated as capable.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False without a bound cache service or URI; otherwise true only if the cache's file for the
	 * URI exists.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Expands the refresh item's action view as a busy indicator; if the menu is not built yet,
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Saved across recreation, so the spinner can reappear in the new menu.
			startProgressWhenReady = true;
		}
	}

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    void hideRefreshAction() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/** Dismisses the track info dialog, so that its next show builds it with the new info. */
	void dismissTrackInfo() {
		removeDialog(2);
	}

	/**
	 * Only the return from the write-settings screen is handled; if the permission was granted and
	 * a request is pending, it moves on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RC_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
						requestStorageThenSetSound(pendingPermissionType, pendingPermissionIndex);
					}
				}
				else {
					// A refusal abandons the pending request.
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Maps a RingtoneManager type to its display name for error toasts; callers pass only the
     * three types produced from the request codes.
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
                // Any other type is a programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return result;
    }

    /**
     * Pause is shown only when the player is playing this list; in every other case play is shown.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null and for the last URL whose fetch came back empty; for example, after an empty
	 * result for URL "u", isNewErrorHtml("u") is false and any other URL is true.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean result = html != null && !html.equals(lastErrorHtml);
		return result;
	}

	/**
	 * With -1 the active colour comes from the toolbar theme when one is set, otherwise the
	 * previous value stays; any other value is used as is. The inactive colour is the theme's
	 * secondary colour for that active colour.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeColor = color;
		}

		// Without a toolbar theme both colours are equal.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// Shuffle and repeat start in the inactive colour; updateShuffleIcon and
			// updateRepeatIcon tint them active when their mode is on.
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * SHUFFLE only re-tints and keeps the current drawable; the other cases also reset the
	 * drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * This activity's list is shuffled first. The service's list is shuffled separately only when
	 * hasSameTracks reports that it differs from this one.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The local list is shuffled whenever SHUFFLE is chosen, even if it was already shuffled.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's list may be a separate object holding the same tracks.
		Playlist currentAudioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentAudioServicePlaylist != null) {
			currentAudioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Skipped when the service's list has the same tracks as this list, so the same
				// tracks are not shuffled twice.
				if (playlist == null || !currentAudioServicePlaylist.hasSameTracks(playlist)) {
					currentAudioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

        // Stored as the enum name under PLAYLIST_MODE; getShuffleMode reads it back.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEd.commit();
            }
        }

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable in
	 * the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			switch (mode) {
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local list, updates the icon and stores the name under
	 * REPEAT_MODE, which getRepeatMode reads.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());
                prefsEd.commit();
            }
        }


        if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Empty text shows nothing; otherwise the single Toast is reused and its text replaced.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Handles every control button; previous and next act on the player only when it plays this
	 * list, otherwise they move the local selection.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {

			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands this list to the service first, so pressing play on this
					// screen switches the player to it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the list's current index, or 0 without a list.
					playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				}
			else if (viewId == R.id.prev) {
				// When the player is on another list, only the local current index moves and the
				// rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
						if (currentAdapter != null) {
							currentAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
						if (currentAdapter != null) {
							currentAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a confirmation toast.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					default:
						// Never happens
						break;
				}
			}
		}
	}

	/**
	 * Selects the row, gives the list to the service and sends a play intent with the index. The
	 * play only happens when the adapter has an item at that position and the service is
	 * connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The local index moves even if the play request below is skipped.
			playlist.setCurrentIndex(position);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item decides whether there is anything to play.
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);

            startService(playIntent);
            // Nulling the view makes updateProgressUi fetch the new track's title.
            trackTitleView = null;

            // If not bound yet, it binds with the same intent; otherwise the progress UI is
            // refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateProgressUi();
            }
		}
	}
	
    /**
     * The same listener serves OK and cancel and tells them apart by the button id; the cancel
     * listener covers back presses and taps outside.
     */
    private void showChoiceDialog(String askMessage, DialogInterface.OnClickListener choiceListener,
								  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(askMessage)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

	/**
	 * Stores the text even if the view is missing, so it is saved and reapplied later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Validates then delegates: external storage must be mounted, the row must exist and not be a
	 * live stream, and a ringtone needs a voice-capable device; each failure shows its own toast.
	 */
	private void setSoundFromItem(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					// Live streams cannot become a sound file.
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service gets the item, the playlist folder for locating assets, and
						// the RingtoneManager type; its result comes back as a broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Records the request, then gets WRITE_EXTERNAL_STORAGE: with a rationale dialog first, or by
	 * asking directly with the request code as code. If the permission is already granted, it maps
	 * the code to a RingtoneManager type and sets the sound at once.
	 */
	private void requestStorageThenSetSound(int type, final int position) {
		pendingPermissionType = type;
		pendingPermissionIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The OK button asks for the permission; cancel or dismissal abandons the pending
				// request.
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingPermissionType holds the code, so
								// onRequestPermissionsResult can map it back to a type.
								ActivityCompat.requestPermissions(Audio265943.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;

						}
					}

				},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
			// nothing.
			switch (type) {
				case RC_SET_RINGTONE:
					setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case RC_SET_NOTIFICATION_SOUND:
					setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RC_SET_ALARM_SOUND:
					setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared once the synchronous path has run.
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}
	
	/**
	 * Request codes 1 to 3 mirror the three sound types; the row comes from
	 * pendingPermissionIndex, stored when the request began.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			// A denied or cancelled request, with an empty result array, only clears the pending
			// state.
			case RC_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSoundFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case RC_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSoundFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case RC_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSoundFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				// Codes this screen does not own go to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared after every result, including those passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings page for this package with code 50;
	 * onActivityResult resumes the flow.
	 */
	private void requestWriteSettingsThenSetSound(final int type, final int position) {
		pendingPermissionType = type;
		pendingPermissionIndex = position;

		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this app's package so the settings page opens on its
						// entry.
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
						startActivityForResult(permissionIntent, RC_WRITE_SETTINGS);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
				}

			},
				new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		);
	}

	/**
	 * Reconciles cache entries with the playlist off the UI thread: it clears stale downloaded
	 * flags, queues automatic downloads and sets each row's playing state. It returns true when an
	 * entry changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Must be set before execute, since doInBackground reads it without a check.
         */
        Audio265943 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Object... unused) {
			boolean result = false;
			// Nothing is done without both a playlist and a bound cache service.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// The file-existence check only counts when this setting is on.
				boolean deleteUnplayed = CacheSettings.isDownloadCheckEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item.
					AudioItem currentItem = isCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = activity.playlist.size();
					// The cancel check runs on every row, so onStop's cancel stops the loop
					// between rows.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							// Computed for each row before any cache updates.
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag is cleared unless the check setting is on and
								// the file exists; with the setting off, every downloaded row is
								// cleared.
								if (cacheItem.downloaded && !(deleteUnplayed && activity.cachedFileExists(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading only with automatic download on,
								// and never for live or non-downloadable items.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The current row gets STREAMING, PLAYING or PAUSED to match the
							// service; a stopped service leaves its state unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(deleteUnplayed && activity.cachedFileExists(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								result = true;
							}
						}
					}
				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean modified) {

			// Rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter currentAdapter = activity.recyclerView.getAdapter();
				if (currentAdapter != null) {
					currentAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
	 * missing file starts an expansion, and an expansion error hides the busy indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Only the manager actions registered in onStart arrive here.
	        String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service either has no list or
                // plays the old local one.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes come from preferences, so a loaded file cannot override the user's
                // choice.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio265943_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's static slot holds the result; a null slot leaves the screen
                    // unchanged.
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // Runs after the assignment, so restorePlaylistState sees the new list in the
                    // field too.
                    restorePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back so the file carries the current modes and
                    // position.
                    savePlaylist();

                    // The new list is handed to the service again only if it was on this screen's
                    // list or had none.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Only the load path refreshes the progress UI and the blink; the expand path
                    // below does not.
                    updateProgressUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built again from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, which the expand request already asked
                // for, and without the progress refresh.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio265943_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    restorePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even if no playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app748421.Audio265943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; only ERROR_EXPANDING has an effect here.
                String statusText = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum.valueOf throws for a name that matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	/**
	 * Both outcomes of setting a sound are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore
            }
            else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action)) {
                // Ignore
            }
        }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts on the controls, but only while the player is playing this
	 * screen's list; everything else is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A broadcast about another list changes nothing here.
            if (isPlayingThisPlaylist()) {

                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum name; Enum.valueOf throws for a name with no
                    // matching constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped: the bar and the time go to zero, play shows, blinking ends with
                        // the label left visible, and a real title is cleared while the no_track
                        // text stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The no_track text is kept because it already says there is no track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing: updateProgressUi restarts the one-second polling that stopped
                        // while paused.
                        case Playing: {
                            // This is also where a new track's duration reaches the seek bar.
                            updateProgressUi();
                            updatePlayPauseVisibility(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused: play shows and the time label starts blinking.
                        case Paused:
                            updatePlayPauseVisibility(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        // Preparing: the new title is shown and the pause button appears before
                        // audio starts, with the time reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // Rows redraw after every state change so the playing row's marker follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position comes in the intent; 0 is used when it is missing.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // An empty or missing text is shown as no_track.
                    String text = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        boolean stopped = audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
                        // While stopped, incoming text clears a real title instead of replacing
                        // it.
                        if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a null message changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
	}
}
