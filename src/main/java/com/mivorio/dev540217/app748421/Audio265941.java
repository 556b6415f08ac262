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
 * The activity is its own click listener for the player buttons, and it is also the adapter's
 * item-click and context-menu listener; refreshTrackList passes this for both adapter roles when
 * it creates the PlaylistAdapter.
 */
public class Audio265941 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * True when the PlaylistManager service builds the list instead of the resource arrays;
	 * onRestart and onStop act only when it is set, and it is saved so that a recreated activity
	 * keeps the same path.
	 */
	private boolean playlistExpandable;

	/**
	 * Held from onCreateOptionsMenu so that showRefreshAction and hideRefreshAction can expand or
	 * collapse its action view; it is null before the menu exists or when the menu has dropped the
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The running track-info lookup, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The texts that onPrepareDialog copies into the track info dialog; they are saved in the
	 * Bundle so that a recreated dialog shows the same content.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
	/**
	 * Non-null only while a lookup is pending; onSaveInstanceState stores it so that a recreated
	 * activity can tell that a lookup was under way.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	/**
	 * Address of the last live stream whose metadata came back null or empty; hasNewHtml compares
	 * against it so the same failing stream is not fetched again. It is written from a task
	 * callback, hence volatile.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Passed to ShareTextHelper.getDefaultText when no track text can be built; it stays -1 in
	 * this class.
	 */
	int shareHeaderRes = -1;
	/**
	 * The last text given to setTrackTitle; it is saved across recreation and compared with
	 * no_track to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * Whether the options menu keeps its refresh item; it is set only for expandable lists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
	 * replays the request once refreshMenuItem is found.
	 */
	private boolean startProgressPending;

	private static boolean firstLaunch = true;

	/**
	 * A permission type and a track position that wait for a permission answer; -1 in both means
	 * nothing is pending, and every refusal or completed request resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private int toolbarColor;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker mParentChecker = new MivorioActivity.ParentChecker();

	private CacheSyncTask cacheSyncTask;

	/**
	 * Set to false in onCreate; when true, playback of track 0 starts as soon as the service
	 * connects or the track list is refreshed with a bound service.
	 */
	private boolean resumePending;

	private Playlist playlist;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheLoadTask serviceHolder;

	private boolean serviceBound = false;
	/**
	 * Covers the gap between bindService and onServiceConnected, so that onStart and playTrackAt
	 * do not bind again while a bind is under way.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values double as the request codes given to requestPermissions, so
	 * onRequestPermissionsResult maps a result straight back to the kind of sound to set.
	 */
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION = 2;
	private static final int PERMISSION_TYPE_ALARM = 3;

	/**
	 * Context-menu group ids; the item id of each entry carries the track position, so
	 * onContextItemSelected reads the group for the action and the item id for the track.
	 */
	private static final int GROUPID_RINGTONE = 1;
	private static final int GROUPID_NOTIFICATION_SOUND = 2;
	private static final int GROUPID_ALARM_SOUND = 3;
	private static final int GROUPID_SHARE = 4;
	private static final int GROUPID_TRACK_INFO = 6;
	private static final int GROUPID_DOWNLOAD = 11;
	private static final int GROUPID_QUEUE_FOR_DOWNLOAD = 12;
	private static final int GROUPID_DELETE_FROM_CACHE = 13;
	private static final int GROUPID_PLAY_NOW = 14;
	private static final int GROUPID_PLAY_NEXT = 15;

	private static final int GROUPID_TRACK_PAUSE = 16;
	private static final int GROUPID_TRACK_STOP = 17;
	private static final int GROUPID_TRACK_REWIND = 18;
	private static final int GROUPID_DELETE_CACHED_FILE = 19;

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Used as the name of the SharedPreferences file that holds the shuffle and repeat modes, so
	 * the modes are shared by every instance of this screen.
	 */
	private static final String ACTIVITY_NAME = "com.mivorio.dev540217.app748421.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String EVENT_TYPE_NAME = "Audio";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";
	/**
	 * File names handed to the PlaylistManager service and to AudioCacheService.switchCache.
	 */
	private static final String PLAYLIST_FILE = "Audio265941_playlist.json";
	private static final String CACHE_FILE = "Audio265941_cache.dat";
	private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev540217.app748421.extra.PLAYER_TYPE";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private static final int ONE_HOUR = 3600 * 1000;
	/**
	 * 24 × 3,600,000 ms = 86,400,000 ms, which fits in an int; it is the maximum saved-playlist
	 * age that loadPlaylist sends in most cases.
	 */
	private static final int ONE_DAY = 24 * ONE_HOUR;

	/**
	 * Starting colors; applyThemeColors replaces both before the controls are tinted.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blinker run, so it holds the visibility that the next run will apply.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * One reused Toast, so that showToast replaces the text of a visible message instead of
	 * queuing a new one.
	 */
	private Toast toast = null;

	/**
	 * A ServiceConnection instance used to connect to the AudioService service instance.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder holding a reference to the service instance, so the
			// activity calls AudioService methods directly instead of going through Intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Runs after audioService is set, because updateSeekBar reads the position and
			// duration from it.
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Reconciles the two lists. If the service holds a non-empty list that isSamePlaylist
			// matches, the activity adopts the service's instance so that its current track and
			// state show up in the adapter; if the service holds no list or an empty one, the
			// activity's list is handed over without autoplay. A different non-empty list in the
			// service is left alone.
			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending resume waits for the connection because playTrackAt needs audioService
				// to send the play Intent.
				if (resumePending) {
					playTrackAt(0);
					resumePending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * A ServiceConnection instance used to connect to the AudioCacheService service instance.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache file as soon as the binding is
			// made.
			audioCacheService.switchCache(CACHE_FILE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHolder = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and hidden, so repeated runs make the
	 * elapsed time blink while playback is paused; the run does nothing before the view has been
	 * found.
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
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * An implementation of the Runnable interface that updates the seek bar progress and the time display while playing a track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The seek bar is read from the service each second; a position of -1 means the player
			// has none and the time shows 0:00. The update schedules itself again only while the
			// service reports playing, so the chain ends on pause or stop and updateSeekBar starts
			// a new one.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Wait another second to do the next update.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Build the context menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUPID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUPID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Return a string containing the activity title to use for analytics.
	 *
	 * @return an activity title string to use in analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio265941_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return mParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The system write-settings screen reports nothing useful in resultCode, so the permission
		// is checked again directly; when it is now granted, the saved request goes on to the
		// storage-permission step.
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					// The user granted the Write Settings permission. Perform the operation if we have a pending request.
					if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
						ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					// The user did not grant the Write Settings permission. Clear any pending operation.
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's list to the service and asks for the list's current index,
			// or 0 when there is no list. Pause and stop need only a bound service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// The user clicked the Prev button.
				if (isPlayingThisPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						// Notify the adapter to redraw itself.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				// The user clicked the Next button.
				if (isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Notify the adapter to redraw itself.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles between the two shuffle modes that are stored in preferences.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles through OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// The item id is the track position put there by onCreateItemContextMenu; -1 skips every
		// branch and leaves the item to the superclass.
		if (itemId != -1) {
			switch (item.getGroupId()) {
				// The three sound types share one chain: without write-settings access the user is
				// first asked to grant it, and the chain then continues to the storage permission
				// and finally to setRingtone. The case reports handled even when the action is not
				// allowed, so the superclass never sees these groups.
				case GROUPID_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(PERMISSION_TYPE_RINGTONE, itemId);
						} else {
							ensureWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, itemId);
						}
					}
					handled = true;
					break;
				case GROUPID_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(PERMISSION_TYPE_NOTIFICATION, itemId);
						} else {
							ensureWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, itemId);
						}
					}
					handled = true;
					break;
				case GROUPID_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(PERMISSION_TYPE_ALARM, itemId);
						} else {
							ensureWriteSettingsPermission(PERMISSION_TYPE_ALARM, itemId);
						}
					}
					handled = true;
					break;
				// Only the item is stored here; showing the progress dialog triggers
				// onPrepareDialog, which starts the right lookup for live or stored tracks.
				case GROUPID_TRACK_INFO:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null) {
							if (item1.source.isLive()) {
								// Live stream.
								trackInfoItem = item1;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							} else {
								// Not a live stream.
								trackInfoItem = item1;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					handled = true;
					break;
				// trackDescription returns an empty string when the track has neither title nor
				// address, and the default share text is used in that case.
				case GROUPID_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(itemId);
							if (item1 != null) {
								String text = trackDescription(item1);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, shareHeaderRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				case GROUPID_PLAY_NOW:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case GROUPID_PLAY_NEXT:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case GROUPID_TRACK_PAUSE:
					// Pause and stop apply only when the service plays this list and the chosen
					// row is its current track, so a menu on another row does nothing to the
					// player.
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;
				case GROUPID_TRACK_STOP:
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				// For the current track of this list, the player seeks to 0 and the cached resume
				// position is reset. For any other track, only the cached position is reset, and
				// only when the cache service is bound. The list is redrawn only when something
				// changed.
				case GROUPID_TRACK_REWIND:
					boolean refresh = false;
					// Rewind the track to the start.
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUrl(itemId), 0);
							}
							refresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUrl(itemId), 0);
								refresh = true;
							}
						}
					}
					if (refresh) {
						// Notify the adapter to redraw itself.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				case GROUPID_DOWNLOAD:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							// Live streams and tracks that are not downloadable are skipped. The
							// last argument of download matches the AUTOPLAY extra of the Intent
							// fallback: true here, false for a queued download.
							if ((item2.isDownloadable()) && (!item2.source.isLive())) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.url, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
									intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				case GROUPID_QUEUE_FOR_DOWNLOAD:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if ((item2.isDownloadable()) && (!item2.source.isLive())) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.url, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
									intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;
				// This group cancels the track's download, and it acts only while the cache
				// service is bound; deleting the stored file is handled by
				// GROUPID_DELETE_CACHED_FILE, which also works through an Intent when the service
				// is not bound.
				case GROUPID_DELETE_FROM_CACHE:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item2 = playlist.getItem(itemId);
							if (item2 != null) {
								audioCacheService.cancelDownload(item2.url);
							}
						}
					}
					handled = true;
					break;
				case GROUPID_DELETE_CACHED_FILE:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item2.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		// Groups this method does not handle fall through to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Basic setup. Set the title, inflate the controls and assign listeners.
		setToolbarTitle(R.string.Audio265941_activity_title);

		// The music controls are inflated into the stub. With NO_ID, the inflated view keeps the
		// id from its layout, which onToolbarSwatchReady later looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set onClick listener.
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		boolean gettingTrackInfo = false;
		// A saved trackInfoItem means a lookup was pending when the activity was destroyed;
		// gettingTrackInfo records that for the playlist load below.
		if (savedInstanceState != null) {
			// Restore the saved state.
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}
		resumePending = false;

		// When the manager service is idle, an expandable list is requested from it and the saved
		// file is accepted up to a day old; while track info is showing or pending, the age sent
		// is 0 instead. A list that is not expandable is built at once from the four resource
		// arrays with the stored modes.
		if (!Audio265941_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio265941_track_types, R.array.Audio265941_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist through the PlaylistManager service.
				if ((showingTrackInfo) || (gettingTrackInfo)) {
					loadPlaylist(0);
				} else {
					loadPlaylist(ONE_DAY);
				}
			} else {
				// Build the playlist from the resources. Then refresh the track list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio265941/playlist_748421_540217_265941";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio265941_track_files, R.array.Audio265941_track_titles, R.array.Audio265941_track_descriptions, R.array.Audio265941_track_types);
				loaded.expandMode = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		} else {
			// The PlaylistManager is already working on the list. Show the busy indicator if needed and wait for the broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio265941_track_types, R.array.Audio265941_track_files);
			}
			if (Audio265941_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the accent color from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			// Cancelling the progress dialog cancels the lookup and clears trackInfoItem so that a
			// later save does not record a pending lookup; removeDialog makes the next showDialog
			// build the dialog again.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position. Both ways of closing the dialog
			// clear showingTrackInfo, which stops a recreated activity from showing it again.
			case DIALOG_TRACK_INFO:
				// Create and return a dialog that contains the track info.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is promoted to the action bar if there is room,
		// with the share icon.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item survives only for expandable lists; a progress request that came before
		// the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An unfinished lookup is cancelled so that its callback does not act on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String trackDescription = "";
				// The text comes from the service's current track when the service has one:
				// listening_to with the title, unless the title is empty or equals no_track, and
				// then the address when showsUrl is true. For example, title Song plus an address
				// gives the listening_to text for Song, a space, then the address.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						trackDescription = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && (item1.showsUrl())) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription = trackDescription + item1.url;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						trackDescription = trackDescription(playlist.getCurrentItem());
					}
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, shareHeaderRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, because the expanded list comes back through
				// refreshTrackList, which scrolls to the saved index.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items are reported handled only when a list exists; otherwise the
				// superclass gets them.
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
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause lets refreshTrackList restore the scroll position later.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before every showing of a managed dialog. For track info, the title falls back to
		// track_has_no_title, and each of the artist, album, year, SHOUTcast and description
		// sections shows its heading, line and text only when its text is non-empty; otherwise all
		// three views are hidden.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text;
				View heading;
				View under;
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				under = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (under != null) {
						under.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (under != null) {
						under.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				under = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (under != null) {
						under.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (under != null) {
						under.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				under = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (under != null) {
						under.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (under != null) {
						under.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// SHOUTcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				under = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (under != null) {
						under.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (under != null) {
						under.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				under = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (under != null) {
						under.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the dialog has laid out the
						// description; restoring it at once would scroll a view that has no height
						// yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (under != null) {
						under.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Showing the progress dialog starts the lookup here. A live stream is fetched as
			// stream metadata, unless hasNewHtml reports that the same address failed last time,
			// in which case the dialog opens with no metadata at once.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					// Live stream. Fetch the stream metadata unless the last attempt for this address failed.
					if (hasNewHtml(item.url)) {
						trackInfoItem = item;
						TaskCallback<TrackInfo2> metadataListener = new TaskCallback<TrackInfo2>() {
							@Override
							public void onTaskComplete(TrackInfo2 metadata) {
								// A null or empty result marks this address as bad, so the next
								// request for the same stream skips the fetch.
								if ((metadata == null) || (metadata == TrackInfo2.empty())) {
									lastBadHtml = item.url;
								}
								showTrackInfo(item, metadata);
							}
						};
						MetadataTask metadataTask = new MetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Not a live stream.
					trackInfoItem = item;
					// Stored tracks are read by tag. The callback swaps a null result for an empty
					// item and posts the update to the handler, which was created with the
					// activity on its thread, so the dialog work runs there.
					TaskCallback<AudioItem> trackReadyListener = new TaskCallback<AudioItem>() {
						@Override
						public void onTaskComplete(AudioItem info) {
							// A failed lookup gives null, which leaves the tags empty.
							final AudioItem tags = (info != null) ? info : AudioItem.empty();
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTask = null;
									trackInfoItem = null;
									trackInfoTitle = tags.title;
									trackInfoArtist = tags.artist;
									trackInfoAlbum = tags.album;
									trackInfoYear = tags.year;
									trackInfoShoutcast = "";
									trackInfoDescription = tags.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					// Asset paths are relative to the playlist folder when it is set and
					// non-empty; for example, folder music and url a.mp3 open music/a.mp3.
					if (item.isAsset()) {
						// An asset. Use a task that gets audio metadata from an asset.
						AssetTrackInfoTask assetInfoGetter = new AssetTrackInfoTask(trackReadyListener);
						trackInfoTask = assetInfoGetter;
						String path = item.url;

						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null) {
							if (!"".equals(folder)) {
								path = folder + "/" + path;
							}
						}

						try {
							AssetFileDescriptor audioInfo = getAssets().openFd(path);
							assetInfoGetter.execute(new AssetFileDescriptor[]{audioInfo});
						} catch (IOException ioe) {
							// Unable to open the asset. Show the basic track info instead.
							ioe.printStackTrace();

							// When the asset cannot be opened, the lookup is dropped and the
							// dialog shows only the item's own title and description.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask fileInfoGetter = new RemoteTrackInfoTask(trackReadyListener);
						trackInfoTask = fileInfoGetter;
						fileInfoGetter.execute(new String[]{item.url});
					}
				}
			} else {
				// Nothing is pending after a recreation with no item, so the progress dialog is
				// removed on a later pass of the message loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The radio items mirror the stored modes each time the menu opens; an unknown
				// repeat mode checks the off item.
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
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
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the permission type saved when the request was made, and the saved
		// track position tells setRingtone which track to use. The pending fields are cleared for
		// every outcome, including a refusal.
		switch (requestCode) {
			case PERMISSION_TYPE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_TYPE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_TYPE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return. A list that was expanded is expanded
		// again, and a saved list is reloaded if it is at most a day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio265941_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming recreation as a configuration change; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a lookup is pending, so its presence alone tells onCreate
		// that one was under way.
		if (trackInfoItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

		// Save scroll position of track info dialog.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the player service if it is not running; the flag prevents a
		// second bind while the first is still under way.
		if (!serviceBound && !serviceBinding) {
			// Bind to the player service, creating it if necessary.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so each register has one matching unregister.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The seek bar is refreshed here as well as in onServiceConnected, because the service may
		// already be connected when the activity restarts.
		updateSeekBar();
	}

	/**
	 * Apply the toolbar swatch colors to the music controls.
	 *
	 * @param color            the background color of the swatch, or -1.
	 * @param textColorOnColor the text color to use on the swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int textColorOnColor) {
		// A color of -1 leaves the control background as it is; the text color is still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColorOnColor);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when the manager is not already saving or expanding it; expansion
		// saves by itself through SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio265941_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The service is unbound when connected or still binding. Both flags are reset so that
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The cached views are dropped so that the next lookups find them again after a restart,
		// and a missing trackTitleView lets updateSeekBar set the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
		// The player is not paused when the user leaves.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A BroadcastReceiver class that listens for set ringtone broadcasts.
	 */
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
	 * A BroadcastReceiver class that listens for media control broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's list, so a
			// player busy with another screen's list does not change these controls.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
					// The state extra holds the name of a PlaybackState value. Paused starts the
					// blinking time; Playing restarts the seek-bar updates; Preparing shows the
					// new title and resets the time to 0:00; Stopped resets the time and clears
					// the title unless it shows no_track.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						}
					}
					// The rows are redrawn after each state change so that the highlighted current
					// track follows the player.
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
					// An empty text shows no_track. While the player is stopped, a non-empty text
					// is blanked unless the title currently shows no_track.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * A BroadcastReceiver class for AudioCacheService messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A BroadcastReceiver class that listens for Playlist Manager messages.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service plays this list is worked out before the list is replaced; a
				// service with no list counts as playing this list, so it also receives the new
				// one.
				boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio265941_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					// The loaded list takes the stored modes, so a saved file cannot override what
					// the user chose last.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again right away through the manager.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list can be loaded, it is built by expansion instead.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio265941_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress ends whether or not the manager supplied a list.
				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Of the error statuses, only ERROR_EXPANDING is acted on, and it ends the
					// refresh progress.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hand the new playlist to the player service, keeping the current track if the service plays the same list.
	 *
	 * @param newList the playlist to hand to the service.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// At both callers the playlist field already holds newList, so matches compares the
		// service's list with the new one. When they do not match but isSamePlaylist does, the
		// current track is carried over: the old list's index is used if it still points at the
		// service's item, otherwise the item is looked up in the new list by value and then by
		// address.
		if (audioService != null && newList != null) {
			Playlist existingList = audioService.getPlaylist();
			if (existingList != null) {
				Playlist.prepare();
				if (!existingList.matches((Object) playlist)) {
					if (!existingList.isSamePlaylist(newList)) {
						// A service list from another playlist is left alone and receives nothing.
						return;
					}
					int trackIndex = existingList.getCurrentIndex();
					if ((trackIndex == -1) || (!AudioItem.isSameItem(existingList.getItem(trackIndex), audioService.getCurrentItem()))) {
						// Try to get the current track from the service.
						AudioItem existingTrack = audioService.getCurrentItem();
						if (existingTrack != null) {
							// For example, if the service plays the item that was at index 3 and
							// the new list puts it at index 5, indexOf returns 5 and that becomes
							// the new current index.
							trackIndex = newList.indexOf(existingTrack);
							if (trackIndex == -1) {
								trackIndex = newList.indexOf(existingTrack.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied so that the new list reports the player's actual
				// state.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and dropping the parentheses
	 * when all three are empty. For example, title "Song", album "Live" and year "1999" give "Song
	 * (Live, 1999)". Web tracks append their address, a track without a title uses its address
	 * alone, and a non-empty result goes through listening_to.
	 */
	private String trackDescription(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
				boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
				boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = item.title + " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + trackAlbum;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + trackAlbum;
						if (hasYear) {
							trackTitle = trackTitle + ", " + trackYear;
						}
					} else {
						if (hasYear) {
							trackTitle = trackTitle + trackYear;
						}
					}
					trackTitle = trackTitle + ")";
				} else {
					trackTitle = item.title;
				}
				// Append the address of web tracks.
				if (item.showsUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.url;
				}
			} else {
				// A track without a title is described by its address alone, and it becomes empty
				// when the address is empty too.
				String uri = item.url;
				if ((uri != null) && (uri.length() > 0)) {
					trackTitle = item.url;
				}
			}
		}
		return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
	}

	private void ensureStoragePermission(int permissionToCheck, int itemId) {
		// The type and position are stored first, because the answer arrives later through
		// onRequestPermissionsResult or a dialog listener.
		pendingPermissionType = permissionToCheck;
		pendingPermissionTrack = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for an explanation, a confirm dialog comes first, and its OK
			// button makes the actual request with the stored type as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The user OK'd the permission request. Ask to grant permission.
								ActivityCompat.requestPermissions(Audio265941.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The user did NOT OK the permission request. Clear the pending type.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// The user cancelled or pressed Back. Clear the pending type.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio265941.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionToCheck);
			}
		} else {
			// With storage access already granted, the sound is set at once and nothing is left
			// pending.
			switch (permissionToCheck) {
				case PERMISSION_TYPE_RINGTONE:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_TYPE_NOTIFICATION:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_TYPE_ALARM:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The manager service loads PLAYLIST_FILE and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxSavedPlaylistAge) {
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.action.LOAD", null, Audio265941.this, Audio265941_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedPlaylistAge);
		startService(intent);
	}

	/**
	 * Show the track information now that the metadata has been retrieved.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		// The fields are cleared at once, on the calling thread, so that a save taking place
		// before the posted update does not record a pending lookup.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// With metadata, the title shows the track title, two line breaks and the
					// stream's song title. The SHOUTcast block lists online status, current and
					// unique listeners, peak listeners, maximum listeners and bitrate, one per
					// line.
					if ((metadata != null) && (metadata != TrackInfo2.empty())) {
						String lineSeparator = System.getProperty("line.separator");

						// Metadata title.
						String shout = metadata.getSongTitle();
						if (shout.length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shout;
						} else {
							trackInfoTitle = item.title;
						}

						// SHOUTcast information.
						trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						// Track has no metadata.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// No other info to show.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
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
	 * Set the shuffle mode
	 *
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String text) {
		// Choosing shuffle reorders the local list right away; choosing sequential only records
		// the mode on it.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's copy is reshuffled only when hasSameTracks reports that it differs
			// from the local list, or when there is no local list.
			boolean sameList = (playlist != null) ? (!serviceList.hasSameTracks(playlist)) : true;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (sameList) {
					serviceList.shuffle();
				}
			}
		}
		// onPrepareOptionsMenu will handle updating the menu radio buttons.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.commit();
				editor = null;
			}
			prefs = null;
		}
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Sequential uses the plain tint color and shuffle the accent color, so the icon shows
			// the mode by color.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are both drawn in the
			// accent color and OFF in the tint color.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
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
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the repeat mode
	 *
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String text) {
		// The mode is set on the service and on the local list, and then stored, so a rebuilt list
		// picks it up through getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// onPrepareOptionsMenu will handle updating the menu radio buttons.
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
				editor = null;
			}
			prefs = null;
		}
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// The same listener serves both buttons and switches on which button was pressed, while
		// the cancel listener covers Back and touches outside the dialog.
		builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Update the player Play/Pause buttons.
	 *
	 * @param playing whether the player is playing the current track.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Play stays visible unless the player is playing and this activity's list is the one
		// playing; for example, while the service plays another list, Play is shown and Pause is
		// hidden.
		boolean showPlay = true;
		if (playing) {
			showPlay = !isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Determine whether a URL differs from the last one that gave no usable track info.
	 *
	 * @param url a local uri or Internet URL of the resource.
	 * @return true if the url is not null and not the last failed one.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Check whether the cached file for a url exists.
	 *
	 * @param url the address of the track.
	 * @return true if the cache service knows a file for the url and it exists.
	 */
	private boolean isCachedFileAvailable(String url) {
		return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getFilePath(url)).exists();
	}

	private void ensureWriteSettingsPermission(int permissionToCheck, int itemId) {
		pendingPermissionType = permissionToCheck;
		pendingPermissionTrack = itemId;
		// OK opens the system write-settings page for this package, and the answer comes back
		// through onActivityResult with WRITE_SETTINGS_REQUEST.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The user OK'd the permission request. Ask to grant permission.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
						startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// The user did NOT OK the permission request. Clear the pending type.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// The user cancelled or pressed Back. Clear the pending type.
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Show a toast.
	 *
	 * @param text the text of the toast to show.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// The toast is created on first use and reused afterwards.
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
	 * Apply custom colors to player buttons and text.
	 *
	 * @param textColor the theme-defined text color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int textColor) {
		// The accent comes from the toolbar theme's primary color when textColor is -1, otherwise
		// from textColor itself. The tint starts as the accent and is replaced by the theme's
		// secondary color for that accent when the toolbar theme resolves.
		if (textColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			accentColor = textColor;
		}

		// General purpose icon tint.
		tintColor = accentColor;

		// Icon tint adjusted to the toolbar background.
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context themed = ThemeUtils.getThemedContext(this, theme);
			tintColor = ThemeUtils.getSecondaryColor(themed, accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators get the tint color here; updateShuffleIndicator and
		// updateRepeatIndicator recolor them later according to their modes.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Start the SetRingtone service to do the ringtone setting operation.
	 *
	 * @param position the position in the playlist of the track to set.
	 * @param type     the kind of ringtone to set. One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 */
	private void setRingtone(int position, int type) {
		// The checks run in this order: external storage is mounted, a list exists, the position
		// is valid, the track is not a live stream, and the device has phone service unless the
		// sound is not a ringtone. Each failure shows its own toast; for example, a ringtone on a
		// device without phone service gets the unable_to_set_ringtone_on_wifi message, while a
		// notification sound is still set.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.source.isLive()) {
						if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
							// The item, the playlist folder and the sound type go to
							// SetRingtoneService, which does the work; its result arrives as
							// broadcasts that SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							final Toast toast = Toast.makeText(Audio265941.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						final Toast toast = Toast.makeText(Audio265941.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					final Toast toast = Toast.makeText(Audio265941.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				final Toast toast = Toast.makeText(Audio265941.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			final Toast toast = Toast.makeText(Audio265941.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The item is taken from the adapter, so nothing plays before refreshTrackList has
			// installed one.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// Send an Intent to start the player.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The play Intent carries the position, and it is reused for bindService when the
				// service is not yet bound; onServiceConnected then refreshes the seek bar.
				intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);
				startService(intent);

				// Dropping the cached title view makes the next updateSeekBar take the title from
				// the service.
				trackTitleView = null;

				// Bind to the player service if necessary.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		// Returns audio_event.
		return EVENT_TYPE_NAME.toLowerCase() + "_event";
	}

	private String getTypeName(int type) {
		String title;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				title = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				title = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				title = getString(R.string.alarm_sound);
				break;
			default:
				// Callers pass only the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return title;
	}

	private void setTrackTitle(final String text) {
		// statusText is recorded even when the view is missing, so the title is saved and restored
		// with the instance state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265941_PlaylistManager.class);
		// The list built here from the path and the stored modes is handed to the manager before
		// the expand request; the resource ids tell the service what to expand, and
		// SAVE_AFTER_EXPANDING makes it write PLAYLIST_FILE afterwards.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio265941/playlist_748421_540217_265941";
		expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio265941_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265941_track_files);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265941_track_titles);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265941_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265941_track_types);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void refreshTrackList() {
		if (recyclerView != null) {
			// The adapter is created once; later refreshes only swap its list.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265941));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				// Scrolls to the row that saveListPosition stored, 0 when none was stored.
				int lastIndex = pref.getInt(LIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastIndex);
				}
			}
			// A pending resume starts track 0 only when the player is stopped, or paused on
			// another list; a player already busy with this list is left alone, and the flag is
			// cleared only when both the list and the service exist.
			if (resumePending) {
				// Play the first item if the player is stopped, or paused on another playlist.
				if ((playlist != null) && (audioService != null)) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
						playTrackAt(0);
					}
					resumePending = false;
				}
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is turned back into the enum with valueOf, and OFF is the default
			// when nothing is stored. The playlist and service fallbacks apply only when no
			// preferences object is returned.
			String spmode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(spmode);
			prefs = null;
		}
		if (repeatMode == null) {
			repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String spmode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(spmode);
			prefs = null;
		}
		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible, together
			// with the list's playback state and current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						edit.putString(PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no write-settings permission to grant, so the check passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service, so only a reported
		// PHONE_TYPE_NONE blocks ringtones.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			// Expanding the action view shows the refresh progress; without the menu item, the
			// request waits in startProgressPending.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/** The lookup is over: a recreation has no pending request to start again. */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The info dialog is built anew, so showDialog fills its views from the current fields. */
	void updateTrackInfoViews() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** The track info dialog opens scrolled to the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The pending flag is cleared even when there is no menu item, so a later
		// onCreateOptionsMenu does not start the progress again.
		startProgressPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on each call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// It is enabled only while the service plays this list. Its maximum is the track
			// duration, and -1 from the service shows as 0:00. A new progressUpdater run is
			// scheduled one second ahead only while playing.
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the title view is not cached,
					// which is the case after onStop or playTrackAt has cleared it.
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

					int duration = audioService.getDuration();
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
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; the position is sent to the player only for
						// this list, but the time text follows the drag either way.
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
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265941.PlaylistManager.action.SAVE", null, Audio265941.this, Audio265941_PlaylistManager.class);
		// The manager reads the list from its shared current-playlist slot, so it is set before
		// the SAVE Intent is sent.
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio265941_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Brings the cache states of the playlist tracks in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads every field through it.
		 */
		Audio265941 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean refresh = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				CacheItem cacheItem = null;
				boolean fixFiles = CacheSettings.isDownloadCheckEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlayingTrack = null;
					// When the service plays another list, the empty item stands in, so no track
					// counts as playing and any PLAYING or STREAMING state in this list is reset
					// to STOPPED.
					if (playingThisPlaylist) {
						nowPlayingTrack = activity.audioService.getCurrentItem();
					} else {
						// Use the empty item so that no track matches.
						nowPlayingTrack = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					String url;
					CacheItem.CacheState state;
					// The loop checks isCancelled before each track, so onStop's cancel ends the
					// pass early.
					for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							url = track.url;
							boolean trackPlaying = track.isSameTrack(nowPlayingTrack);
							if (activity.audioCacheService.contains(url)) {
								cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded && !(fixFiles && activity.isCachedFileAvailable(url))) {
									// Clear the downloaded flag unless the cached file is verified to exist.
									activity.audioCacheService.setDownloaded(url, false);
									refresh = true;
								}
								state = cacheItem.state;
								// With automatic download on, a queued track that is downloadable
								// and not live is sent to download again without autoplay.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable()) {
										if (!track.source.isLive()) {
											activity.audioCacheService.download(track.url, false, false);
										}
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))) {
									if (!playingThisPlaylist || !trackPlaying) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							// The track that is now playing gets its state from the player:
							// STREAMING or PLAYING while playing, depending on isStreaming, and
							// PAUSED while paused.
							if (playingThisPlaylist) {
								if (trackPlaying) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
											refresh = true;
										} else {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
											refresh = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										refresh = true;
									}
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					String url;
					AudioItem track;
					for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
						track = activity.playlist.getItem(index);
						if (track != null) {
							url = track.url;
							if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded && !(fixFiles && activity.isCachedFileAvailable(url))) {
								// Clear the downloaded flag unless the cached file is verified to exist.
								activity.audioCacheService.setDownloaded(url, false);
								refresh = true;
							}
						}
					}
				}
			}
			return new Boolean(refresh);
		}

		@Override
		protected final void onPostExecute(Object returnValue) {
			Boolean refresh = (Boolean) returnValue;
			// The rows are redrawn only when the pass changed at least one cache entry and was not
			// cancelled.
			if (!isCancelled()) {
				if (refresh) {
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
}
