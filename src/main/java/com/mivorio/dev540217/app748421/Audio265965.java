/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, stop, previous, next,
 * shuffle and repeat controls, and drives a bound AudioService by sending it start intents while
 * following its state through broadcasts. The playlist is either built at once from resource
 * arrays or, when expandable, loaded and expanded by Audio265965_PlaylistManager, whose broadcasts
 * replace it and hand it to the audio service. Shuffle and repeat modes live in shared preferences
 * and are read back on every query. Row context menus lead to sound-setting permission chains,
 * sharing, a track info dialog filled by background tasks, and cache downloads. onStart binds the
 * service and registers three receivers, and onStop unbinds them, unregisters them and saves the
 * playlist.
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
import java.util.Map;

public class Audio265965 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed dialogs. The fetch dialog is a progress dialog, and preparing it in
	 * onPrepareDialog is what starts the background metadata task; the info dialog then shows the
	 * result.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_TRACK_INFO_FETCH_ID = 3;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean firstRun = true;
	private int toolbarSwatch;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the playlist comes through the playlist manager rather than being built directly;
	 * it is kept in the saved state and decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true when a configuration instance is retained and false again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and
	 * the value survives recreation through the saved state.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The item whose details are being fetched; non-null only between opening the fetch dialog and
	 * showTrackInfo or a failure, and parcelled on save so a fetch can resume.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last live stream whose metadata came back empty; hasNewBadHtml compares against
	 * it so that stream is not queried again. Declared volatile.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Passed to ShareTextHelper.getDefaultText when no item text is available for sharing.
	 */
	int activeSource = -1;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; set true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission step; -1
	 * means nothing is pending, and every path that finishes or abandons the chain resets both.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	/**
	 * serviceBound is set on connection; bindPending guards against a second bindService before
	 * onServiceConnected, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private CacheLoadTask pendingCacheOp;
	/**
	 * Gate the context menu entries and handlers; with these values only the track info and share
	 * entries are added by onCreateItemContextMenu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Flipped on each blink tick so the current time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private Toast toast = null;
	/**
	 * Tint colours used until applyThemeColors replaces them from the toolbar theme or swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread; used
	 * to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * When true, the next playlist refresh or service connection starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	// Toggles the current time text while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public void run() {

			// Shows the time when blinkVisible was true and hides it otherwise, then flips the
			// flag, so successive ticks alternate; how often it runs is up to BlinkController.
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

	/**
	 * Builds the share text. With title "Song", artist "A", year "1999" and no album it yields
	 * "Song (A, 1999)", followed by the url when showsUrl() is true. An untitled item falls back
	 * to its url, and a null item to an empty string. A non-empty result is wrapped in
	 * listening_to; an empty one is returned as an empty string.
	 */
	private String describeItem(AudioItem item) {

		String s = "";

		if (item != null) {

			s = item.title;
			// A missing or empty title sends control to the url fallback below instead of building
			// the parenthesised detail.
			if ((s != null) && (s.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Null and empty fields count alike as absent, so a blank artist never yields a
				// stray comma.
				boolean hasArtist = (artist != null ? artist.length() > 0 : false);
				boolean hasAlbum = (album != null ? album.length() > 0 : false);
				boolean hasYear = (year != null ? year.length() > 0 : false);

				// Parts are joined in artist, album, year order with ", " between those present;
				// with only album "B" and year "2001" the suffix is " (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}

					s += ")";
				}

				// The url is appended after any parenthesised detail, separated by one space.
				if (item.showsUrl()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.url;
				}
			} else {

				// An untitled item is described by its url alone, with no artist or album detail
				// and no showsUrl check; a null or empty url leaves the empty string.
				s = item.url;
				if ((s == null) || (s.length() == 0)) {
					s = "";
				} else {
					s = item.url;
				}
			}
		}

		return (s.length() > 0) ? this.getString(R.string.listening_to, s) : "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 50 is the one requestWriteSettingsPermission uses for the system write-settings
		// screen; if settings became writable the chain continues to the storage permission step
		// with the remembered type and row, otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		if (v != null) {

			int id = v.getId();

			// Play hands the activity's playlist to the service, then sends the play action with
			// the playlist's current index (0 when there is none) and player type 0.
			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.prev) {

				// When the service holds this playlist the service moves to the previous track;
				// otherwise only the local current index moves and the list is redrawn to show it.
				if (isPlayingThisPlaylist()) {

					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);

				} else if (playlist != null) {

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {

				if (isPlayingThisPlaylist()) {

					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);

				} else if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

				// Toggles between the two shuffle modes, showing a toast for the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// new mode.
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		// Menu item ids carry the adapter position and group ids carry the action, as added in
		// onCreateItemContextMenu.
		int position = item.getItemId();

		// An item without a row position is left to the superclass.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			// Groups 1 to 3 share one chain: when system settings are writable it goes straight to
			// the storage permission step, otherwise it first asks for write-settings access, and
			// both steps remember the type and row in pendingType and pendingTrackIndex.
			case 1: // Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2: // Notification
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3: // Alarm
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4: // Share
				if (shareAllowed) {
					Intent intent = null;
					String detail = "";

					// An item that yields no description is shared with the default text for
					// activeSource instead.
					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {

							detail = describeItem(audioItem);
							if (detail.length() == 0) {
								detail = this.getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, activeSource));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, detail);
						} else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: // Show metadata

				// Only records the item and opens the progress dialog; the fetch itself starts in
				// onPrepareDialog for that dialog id.
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						boolean isLive = audioItem.source.isLive();

						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_FETCH_ID);
					}
				}

				break;

			case 11: // Download and play

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						boolean isDownloadable = audioItem.isDownloadable();

						// Live streams and items that are not downloadable are skipped. With the
						// cache service bound the download is requested directly; otherwise a
						// DOWNLOAD intent starts AudioCacheService with the url and autoplay set
						// to true.
						if (isDownloadable && !audioItem.source.isLive()) {

							if (cacheService != null) {

								cacheService.download(audioItem.url, false, true);

							} else {

								Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
								serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
								startService(serviceIntent);

							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();

						}
					}
				}
				break;

			case 12: // Download without playing

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						boolean isDownloadable = audioItem.isDownloadable();

						// Same as group 11 but with autoplay false, so the file is only cached.
						if (isDownloadable && !audioItem.source.isLive()) {

							if (cacheService != null) {

								cacheService.download(audioItem.url, false, false);

							} else {

								Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
								serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
								startService(serviceIntent);

							}
						}
					}
				}
				break;

			case 13: // Cancel download

				// Cancelling needs the bound cache service; there is no intent fallback here.
				if ((playlist != null) && (cacheService != null)) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}

				break;

			case 14:
				// Play

				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				// Play

				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause

				boolean canPause = false;

				if (audioService != null) {

					// Pausing applies only when the service holds this same playlist and the row
					// is a valid index; autoplay is turned off before the pause action is sent.
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							canPause = playlist.isValidIndex(position);
						}
					}

					if (canPause) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}

				break;

			case 17:
				// Stop

				boolean canStop = false;

				if (audioService != null) {

					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							canStop = playlist.isValidIndex(position);
						}
					}

					if (canStop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}

				break;

			case 18:
				// Erase bookmark

				boolean didIt = false;

				// Resets the saved playback position of the row's url to 0 in the cache. When the
				// service holds this playlist it also seeks to 0; the list is redrawn only if one
				// of these happened. Nothing runs without a bound audio service.
				if (audioService != null) {

					if (playlist != null) {

						boolean canStopAndErase = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							canStopAndErase = playlist.isValidIndex(position);
						}

						if (canStopAndErase) {

							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								String uri = playlist.getUrl(position);
								cacheService.setPosition(uri, 0);
							}
							didIt = true;

						} else {

							if (cacheService != null) {

								String uri = playlist.getUrl(position);
								cacheService.setPosition(uri, 0);
								didIt = true;
							}
						}

						if (didIt) {

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;

			case 19: // Delete Download

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						// Deletes the cached file through the bound cache service, or with a
						// DELETE intent to AudioCacheService when it is not bound.
						if (cacheService != null) {

							cacheService.deleteCache(audioItem.url);

						} else {

							Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
							startService(serviceIntent);

						}
					}
				}

				break;

			default:

				handled = super.onContextItemSelected(item);

		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio265965_activity_title);

		// We need to inflate the "Music controls" view stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {

			// The stub is replaced by the music_controls layout; with NO_ID as inflated id the
			// inflated root keeps the id from its own layout. If inflation gives nothing, the stub
			// is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility later.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;

		// restoringTrackInfo is true when a fetch was in progress or the info dialog was showing,
		// which changes the age limit passed to loadPlaylist below.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (gettingTrackInfoItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last status line shown under the controls.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {

			restoringTrackInfo = false;
		}

		pendingRefresh = false;

		// While the manager is already loading, no second load is started; expandability is only
		// computed on a fresh start, and an ongoing expansion shows the refresh spinner.
		if (Audio265965_PlaylistManager.isLoading(this)) {

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio265965_track_types, R.array.Audio265965_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio265965_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}

		} else {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio265965_track_types, R.array.Audio265965_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; one older than 24 hours is expanded again.
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000 : 0;
				loadPlaylist(maxAgeMillis);

			} else {

				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with modes taken from preferences, and shown right away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio265965/playlist_748421_540217_265965";
				builder = builder.withResources(this, R.array.Audio265965_track_files, R.array.Audio265965_track_titles, R.array.Audio265965_track_descriptions, R.array.Audio265965_track_types);
				builder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}

		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog d;

		switch (id) {

			case DIALOG_TRACK_INFO_ID: {

				// The inflated view is kept so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll offset. OK and cancel both clear
				// showingTrackInfo, so a recreated activity does not reopen it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				d = builder.setCancelable(true)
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
				break;
			}

			case DIALOG_TRACK_INFO_FETCH_ID: {

				ProgressDialog progressDialog = new ProgressDialog(this);
				d = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task with interruption, clears the pending item and
				// removes the dialog, so the next showDialog builds and prepares a fresh one,
				// which starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_FETCH_ID);
						}
					}
				});
				break;
			}

			default : {

				d = super.onCreateDialog(id);
				break;
			}
		}

		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as a toolbar icon when enabled and removed from the menu otherwise.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept in refreshItem so startRefreshing can expand its action view; a
		// spinner requested before the menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops any running track info fetch along with its pending item and the service
		// reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		int id = item.getItemId();

		if (id == R.id.goto_current_track) {

			// This item only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;

		} else if (id == R.id.repeat_mode_all) {

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_off) {

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_single) {

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

		} else if (id == R.id.share) {

			// Prefers the service's now-playing title, ignoring the no_track placeholder, and
			// appends the item url when showsUrl() is true. If the title is the placeholder and
			// the url is shown, the text is the bare url without the listening_to wrapper. Without
			// a service track the playlist's current item is described instead.
			String s = "";

			if (audioService != null && audioService.hasTrack()) {

				s = audioService.getTrackTitle();
				if ((s != null) && (s.length() > 0) && (!s.equals(getString(R.string.no_track)))) {
					s = this.getString(R.string.listening_to, s);
				} else {
					s = "";
				}

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUrl()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item1.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {

				s = describeItem(playlist.getCurrentItem());
			}

			// Anything still empty falls back to the default text for activeSource.
			if (s.length() == 0) {
				s = this.getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, activeSource));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);

			startActivity(intent);

			handled = true;

		} else if (id == R.id.shuffle_mode_off) {

			// The shuffle items leave handled false, so the superclass also sees them.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

		} else if (id == R.id.shuffle_mode_on) {

			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

		} else if (id == R.id.stop) {

			if (audioService != null) {

				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

			handled = true;

		} else if (id == R.id.refresh) {

			// The scroll position is saved first so refreshPlaylistView can restore it once the
			// expanded playlist arrives.
			saveListPosition();
			requestPlaylistExpand();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and playback state in the activity preferences before
		// the screen leaves the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		TextView tv;
		View v;

		switch (id) {

			case DIALOG_TRACK_INFO_ID: {

				// Fields are filled only while showingTrackInfo is set. For artist, album, year,
				// shoutcast and description the heading, divider line and text are shown together
				// when the value is non-empty and hidden together otherwise; a missing title shows
				// the track_has_no_title string.
				if (showingTrackInfo && (trackInfoView != null)) {

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					v = trackInfoView.findViewById(R.id.artist_heading);
					View v2 = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					v = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					v = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					v = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the dialog is laid out
							// and the description has its height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case DIALOG_TRACK_INFO_FETCH_ID: {

				if (gettingTrackInfoItem != null) {

					// Three paths, each storing its task in trackInfoTask so cancel can stop it:
					// live streams use MetadataTask unless this url last returned empty info,
					// assets read a file descriptor, and all other items use RemoteTrackInfoTask
					// on the url.
					if (gettingTrackInfoItem.source.isLive()) {

						if (hasNewBadHtml(gettingTrackInfoItem.url)) {

							final AudioItem item = gettingTrackInfoItem;
							gettingTrackInfoItem = item;

							TaskCallback<TrackInfo2> extractResponse = new TaskCallback<TrackInfo2>() {
								@Override
								public void onTaskComplete(TrackInfo2 trackInfo) {

									// Compared by reference, so only the exact instance returned
									// by empty() marks the url as bad and stops later fetches for
									// it.
									if (trackInfo == TrackInfo2.empty()) {
										lastBadHtml = item.url;
									}

									showTrackInfo(item, trackInfo);
								}
							};

							MetadataTask metadataTask = new MetadataTask(extractResponse);
							this.trackInfoTask = metadataTask;
							metadataTask.execute(item.url);

						} else {

							// A live url that last gave empty info is shown at once with empty
							// details instead of being fetched again.
							showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty());
						}

					} else {

						final AudioItem item = gettingTrackInfoItem;
						gettingTrackInfoItem = item;

						final TaskCallback<AudioItem> receiver = new Audio265965_TrackInfoLoadedCallback(this, item);

						if (item.isAsset()) {

							AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(receiver);
							this.trackInfoTask = assetTrackInfoTask;
							try {
								String uri = item.url;
								String folder = (playlist != null) ? playlist.folder : null;
								// With folder "audio" and url "a.mp3" the asset opened is
								// "audio/a.mp3"; a null or empty folder leaves the url as is.
								if (folder != null && !"".equals(folder)) {
									uri = playlist.folder + '/' + uri;
								}
								assetTrackInfoTask.execute(getAssets().openFd(uri));
							} catch (IOException e) {
								e.printStackTrace();
								this.trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_FETCH_ID);
											Toast.makeText(Audio265965.this, "An error occurred", Toast.LENGTH_SHORT).show();
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}

						} else {

							RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(receiver);
							this.trackInfoTask = remoteTrackInfoTask;
							remoteTrackInfoTask.execute(item.url);
						}
					}

				} else {

					// A fetch dialog prepared without an item is removed with an error toast.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_FETCH_ID);
								Toast.makeText(Audio265965.this, "An error occurred (no current metadata item)", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {

			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {

				// Each time the menu opens, the submenu entry matching the stored mode is checked.
				int checkedItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(checkedItem);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {

			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {

				int checkedItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {

					case OFF:
						checkedItem = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedItem = R.id.repeat_mode_all;
						break;

					default:
						checkedItem = R.id.repeat_mode_off;
						break;
				}

				item = submenu.findItem(checkedItem);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Request codes 1 to 3 are the sound types passed by requestStoragePermission; on a grant
		// the remembered row is set as that sound. The pending request is cleared afterwards for
		// every code, granted or not.
		switch (requestCode) {

			case 1: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are revisited: status EXPANDED asks for a new expansion, SAVED
		// reloads with the 24 hour limit, and any other status does nothing.
		if (playlistExpandable) {

			AdManager.resume();

			PlaylistStatus status = Audio265965_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				requestPlaylistExpand();

			} else if (status == PlaylistStatus.SAVED) {

				loadPlaylist(86400000); // 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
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

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The pending item is written only while a fetch is in progress, so onCreate sees null
		// otherwise.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// key is written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; bindPending blocks a second bind before
		// onServiceConnected arrives.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// it, so registrations stay paired with onStop.
		if (audioServiceReceiver == null) {

			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// With no service bound yet this leaves the seek bar disabled; onServiceConnected runs it
		// again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio265965_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only a bind is pending, then clears both flags so the next onStart
		// binds again.
		if (serviceBound || bindPending) {

			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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

		// Cached views are dropped so they are looked up afresh after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int statusBarSwatch) {

		// A swatch of -1 leaves the controls background alone; the theme colours are still
		// reapplied with the status bar swatch.
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}

		applyThemeColors(statusBarSwatch);
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {

			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Each entry's item id carries the row position and its group id the action that
		// onContextItemSelected dispatches on. The ringtone entry also needs isNonPhoneDevice(),
		// which is true when the device reports a phone type or has no TelephonyManager.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {

				AudioItem item = playlist.getItem(position);

				if (item != null) {

					menu.setHeaderTitle(item.title);

					menu.add(6, position, 0, R.string.audio_context_menu_track_info);

				} else {

					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && isNonPhoneDevice()) {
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
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist.
			if (isPlayingThisPlaylist()) {

				if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {

					String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

					// Enum valueOf throws for a null or unknown state name.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

					switch (playerState) {

						// Preparing shows the new title, switches to the pause button and resets
						// progress to 0:00 with the time text steady.
						case Preparing: {

							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}

							updatePlayPauseButtons(true);

							if ((blinkController != null) && (currentTimeView != null)) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							break;
						}

						case Playing: {

							// updatePlaybackUi also reschedules the once-a-second progress
							// updater.
							updatePlaybackUi();

							updatePlayPauseButtons(true);

							if ((blinkController != null) && (currentTimeView != null)) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}

						// A paused player makes the current time blink.
						case Paused:

							updatePlayPauseButtons(false);

							if (blinkController != null) {
								blinkController.start();
							}
							break;

						case Stopped:

							// The seek bar is looked up if onStop dropped it. The title is blanked
							// unless it is already the no_track placeholder.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((blinkController != null) && (currentTimeView != null)) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}

							break;
					}

					// The list is redrawn after any state change so rows can reflect the current
					// track and state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {

					// Position updates only land when the seek bar is known; updatePlaybackUi sets
					// it.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

				} else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String s = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track placeholder; real text is blanked when the
					// service is stopped while a title is still shown.
					if ((s == null) || (s.length() == 0)) {

						s = getString(R.string.no_track);

					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {

						s = "";
					}

					setTrackTitle(s);

				} else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {

					String s = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
					if (s != null) {
						setTrackTitle(s);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean sameItems;

				// sameItems is computed against the old playlist before it is replaced: true when
				// the service has no playlist or holds the same one. It is false whenever
				// audioService is null, so the service calls below run only with a service.
				if (audioService != null && audioService.getPlaylist() == null) {

					sameItems = true;

				} else {

					sameItems = (audioService != null ? (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)) : false);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist01 = Audio265965_PlaylistManager.getCurrentPlaylist();

				if (playlist01 != null) {

					// Modes from preferences override those carried by the loaded playlist before
					// it goes to the service and the list.
					playlist = playlist01;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());

					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded playlist is written back through the manager.
					savePlaylist();

					if (sameItems) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {

						// Restores the blinking time if the service was paused on this playlist.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A playlist that could not be loaded is expanded again from resources.
				requestPlaylistExpand();

			} else if ("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Handled like a load, except the playlist is not saved here, since the expand
				// request asks the manager to save after expanding; the refresh spinner always
				// stops.
				boolean sameItems;

				if (audioService != null && audioService.getPlaylist() == null) {

					sameItems = true;

				} else {

					sameItems = (audioService != null ? (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)) : false);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist01 = Audio265965_PlaylistManager.getCurrentPlaylist();

				if (playlist01 != null) {

					playlist = playlist01;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());

					updateRepeatIndicator(getRepeatMode());

					if (sameItems) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshing();

			} else if ("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusString = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
				if (statusString != null) {

					// Only an expansion error stops the spinner; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {

						case ERROR_EXPANDING:

							stopRefreshing();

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

			if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files and with the player. The activity
	 * field must be set before execute, since doInBackground reads the activity's playlist and
	 * services directly.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio265965 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {

				boolean autoDeleteEnabled = CacheSettings.isDownloadCheckEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a different playlist AudioItem.empty() stands in for the current item,
					// so no row counts as the track being played.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; ((i < size) && !isCancelled()); ++i) {

						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {

							String uri = playlistItem.url;

							boolean sameItem = playlistItem.isSameTrack(currentItem);

							if (activity.cacheService.contains(uri)) {

								CacheItem item = activity.cacheService.getItem(uri);

								// A record stays downloaded only when it says so, the check
								// setting is on and a file exists at getFilePath(uri); otherwise a
								// downloaded record is marked not downloaded and changed is set.
								boolean downloaded = item.downloaded && autoDeleteEnabled && (activity.cacheService != null && uri != null && uri.length() > 0 ? new File(activity.cacheService.getFilePath(uri)).exists() : false);

								if (downloaded == false && item.downloaded) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = item.state;

								// Queued records start downloading when auto download is on,
								// except live or non-downloadable items.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {

									boolean isDownloadable = playlistItem.isDownloadable();

									if (isDownloadable && !playlistItem.source.isLive()) {

										activity.cacheService.download(playlistItem.url, false, false);
									}

								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {

									// Records marked playing or streaming for any track other than
									// the one being played are reset to STOPPED.
									if (!samePlaylist || !sameItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}

								}
							}

							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && sameItem) {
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

					// Without an audio service only the downloaded-file check runs.
					int size = activity.playlist.size();
					for (int i = 0; ((i < size) && !isCancelled()); ++i) {

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {

							String uri = playlistItem.url;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(autoDeleteEnabled && (activity.cacheService != null && uri != null && uri.length() > 0 ? new File(activity.cacheService.getFilePath(uri)).exists() : false))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {

			boolean changed = (Boolean)result;

			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio265965_activity_title);
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {

		switch (soundType) {

			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);

			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	// type: 1 = ringtone, 2 = notification, 3 = alarm; also used as the permission request code
	private void requestStoragePermission(int type, int positon) {

		pendingType = type;
		pendingTrackIndex = positon;

		// Without storage permission the result arrives in onRequestPermissionsResult with the
		// type as request code, after a rationale dialog when the system asks for one; cancelling
		// or declining the dialog clears the pending request.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain first, then request the permission if the user agrees.

				showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								// pendingType holds the same type passed in, so the request code
								// still names the sound type.
								ActivityCompat.requestPermissions(Audio265965.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {

						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}

		} else {

			// With permission already granted the sound is set at once and the pending request is
			// cleared.
			switch (type) {

				case 1:
					setTrackAsSound(positon, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(positon, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(positon, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setTrackAsSound(int trackIndex, int type) {

		String externalStorageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted storage only a
		// toast is shown.
		if ("mounted".equals(externalStorageState)) {

			if (playlist != null) {

				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

				if (item != null) {

					// Live streams cannot become sounds, and a ringtone is refused when
					// isNonPhoneDevice() is false.
					if (item.source.isLive()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

					} else if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {

						// SetRingtoneService gets the item, the playlist folder and the sound
						// type, and replies with broadcasts that SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylist(long maxAgeMillis) {

		// Asks the manager to load the JSON playlist file no older than maxAgeMillis; the outcome
		// comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.action.LOAD", null, this, Audio265965_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265965_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist() {

		Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.action.SAVE", null, this, Audio265965_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265965_playlist.json");
		// The playlist is handed to the manager through its static setter before the intent
		// starts, so the save uses this instance.
		Audio265965_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void saveListPosition() {

		if (layoutManager != null) {

			// The first fully visible row is stored, or 0 when none is; the playlist's playback
			// state name and current index are stored too, and commit writes synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// The mode is read from preferences on every call, defaulting to SEQUENTIAL. valueOf
			// returns a constant or throws, so the fallbacks below are reached only when
			// preferences is null.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// Same scheme as getShuffleMode, with OFF as the default.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/** The track info dialog opens at its top. */
	void resetTrackInfo() {
		trackInfoScrollY = 0;
	}

	void refreshPlaylistView() {

		if (recyclerView != null) {

			// The first call creates the adapter, with this activity as row click and context menu
			// listener; later calls swap its playlist. The saved scroll row is restored
			// afterwards.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265965));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {

				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && (playlist != null) && (audioService != null)) {
				boolean sameItems = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so track 0 plays when the service is stopped, or
				// paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !sameItems) {
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	private void requestPlaylistExpand() {

		Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.Audio265965.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio265965_PlaylistManager.class);

		// Only the path and modes go into this skeleton playlist; the resource arrays travel as
		// extras, and the manager saves the expanded result before broadcasting it.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio265965/playlist_748421_540217_265965";
		builder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Playlist playlist = builder.build();

		Audio265965_PlaylistManager.setCurrentPlaylist(playlist);
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265965_track_files);
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265965_track_titles);
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265965_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265965_track_types);
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265965_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startRefreshing();
	}

	private boolean canWriteSettings() {

		// Below Android 6.0 settings are always writable, so the write-settings step is skipped.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	private void requestWriteSettingsPermission(final int type, final int position) {

		pendingType = type;
		pendingTrackIndex = position;

		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult picks up; cancel or back clears the pending request.
		showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int choice) {
				switch (choice) {

					case DialogInterface.BUTTON_POSITIVE:

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {

				pendingType = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	private boolean isNonPhoneDevice() {

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// True when there is no TelephonyManager or the device reports any phone type other than
		// NONE.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {

			// OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in accent
			// colour, and ALL_TRACKS the plain icon in accent colour.
			switch (mode) {

				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {

			// SHUFFLE keeps whatever drawable is set and only switches its tint to the accent
			// colour.
			switch (shuffleMode) {

				case SEQUENTIAL:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {

		// Choosing SHUFFLE reshuffles the local playlist. The service's playlist is shuffled
		// separately only when there is no local playlist or its tracks differ from the local
		// ones.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back; the menu passes
		// no toast message.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

		// Applied to the service and the local playlist, then stored under REPEAT_MODE for
		// getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {

		// One listener serves both buttons and tells them apart by the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	private boolean isPlayingThisPlaylist() {

		// True whenever the service holds the same playlist as this activity, whatever its
		// playback state; false when either is missing.
		return (audioService != null ? (playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false) : false);
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track when both lists match
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.prepare();

				// When the lists do not match, a service playlist that is not the same playlist
				// keeps the service untouched. Otherwise the current position carries over: the
				// service index if its item there is the current item, else the current item's
				// index in the new list, looked up by item and then by url.
				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(position), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							position = RecyclerView.NO_POSITION;
						}
					}

					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The new playlist takes the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		// Fetch state is cleared at once; the dialog work is posted so it runs on the main thread
		// whatever thread calls this.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_TRACK_INFO_FETCH_ID);

					// Empty info shows only the item title. Real info puts the stream's song title
					// two line breaks below it and builds a status block of online state,
					// listeners, peak, maximum and bitrate, one per line.
					if ((info == null) || (info == TrackInfo2.empty())) {

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} else {

						String newline = System.getProperty("line.separator");

						String metadataText = info.getSongTitle();
						if (metadataText.length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadataText;
						} else {
							trackInfoTitle = item.title;
						}

						String format = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

						trackInfoShoutcast = format +
								newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
								newline + getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are blanked so their sections stay hidden, and the
					// dialog opens at its top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);

					hasNewBadHtml(item.url);
				}
			});
		}
	}

	private boolean hasNewBadHtml(String uri) {
		// True for a non-null url other than the last one that gave empty info; with lastBadHtml
		// null any non-null url counts as new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void startRefreshing() {

		// Expands the refresh item's action view when the menu exists; otherwise the flag defers
		// it to onCreateOptionsMenu.
		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;

		} else {

			startProgressWhenReady = true;
		}
	}

	void stopRefreshing() {

		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Also cancels a deferred start.
		startProgressWhenReady = false;
	}

	private final ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;

			// The service instance comes from the binder's serviceReference.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this activity's playlist with autoplay off. A service
				// already holding the same playlist keeps it, and the activity and adapter adopt
				// the service's instance, so both share one current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

				} else {

					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending refresh starts the first track now that a service exists.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;

			// Once connected, the cache service is switched to this screen's cache file.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			String database = "Audio265965_cache.dat";
			cacheService.switchCache(database);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			pendingCacheOp = null;
		}
	};

	private void updatePlaybackUi() {

		// The seek bar is looked up on each call and enabled only when the service holds this
		// playlist. Its maximum is the track duration; a position or duration of -1 shows 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if ((audioService != null) && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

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

					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}

					// While playing, progressUpdater runs after 1000 ms and keeps rescheduling
					// itself.
					if (audioService.isPlaying()) {
						int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}

				} else {

					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only drags by the user seek, and only when the service holds this
						// playlist.
						if (fromUser) {
							if (audioService != null) {

								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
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

	private void updatePlayPauseButtons(boolean isPlaying) {

		// A playing service on another playlist counts as not playing here; exactly one of play
		// and pause is visible.
		isPlaying = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {

		// Kept in statusText so the title survives recreation through the saved state.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					// A position of -1 is passed to the bar as is, and ProgressBar clamps it to
					// its minimum; the loop stops when playback stops.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};

	private void playTrackAt(int position) {

		if (playlist != null) {
			// The local current index moves first. Nothing is sent when the adapter has no item at
			// that row or no service is known.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Dropping the view makes the next updatePlaybackUi read the new track title from the
			// service.
			trackTitleView = null;

			// Without a bound service the play intent is also used to bind, and the UI refresh
			// comes from onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void showToast(String message) {

		if ((message != null) && (message.length() > 0)) {

			// One Toast is reused, so rapid mode changes replace the shown text instead of
			// queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {

		// -1 takes the accent from the toolbar theme's primary colour; the dim colour is the
		// theme's secondary colour, or the accent when no toolbar theme is set.
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			accentColor = color;
		}

		dimColor = accentColor;

		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
		}

		ImageView imageView;
		TextView textView;

		// Transport buttons and time and title texts use the accent colour; shuffle and repeat
		// start dimmed until their indicator methods retint them.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {

			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
