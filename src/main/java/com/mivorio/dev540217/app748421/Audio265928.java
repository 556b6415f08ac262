/*
 * Runs an audio playlist screen. It builds or loads the track list, binds to a playback service,
 * and shows playback state in a seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. Button taps, list taps and menu choices mostly become intents sent to the playback
 * service or the cache service. Broadcasts from the playback service and the playlist manager
 * return through inner receivers and update the views. The activity playlist and the service
 * playlist are reconciled when the service connects and when a playlist is loaded or expanded.
 * Shuffle and repeat modes live in shared preferences so both sides read the same values, and
 * receivers and the binding are set up in onStart and released in onStop.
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

import com.mivorio.dev540217.app748421.Playlist.RepeatMode;
import com.mivorio.dev540217.app748421.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter rows. Row taps therefore arrive in onItemClick and row
 * long-presses in onCreateItemContextMenu.
 */
public class Audio265928 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private final static String ANALYTICS_ACTIVITY_TYPE = "Audio";

	/**
	 * Preferences file that holds the shuffle and repeat modes. getShuffleMode and getRepeatMode
	 * read it; setPlaylistMode and setRepeatMode write it. It is separate from the per-activity
	 * preferences that store list position and player state.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app748421.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares it; isParentReachable is its only user
	 * here.
	 */
	private static ParentChecker themeHelper = new ParentChecker();

	/**
	 * Request code for the write-settings screen opened by requestWriteSettingsPermission.
	 * onActivityResult matches it and resumes the pending sound operation.
	 */
	private final static int REQUEST_CODE_SYSTEM_SETTINGS = 50;

	/**
	 * Each of these three codes does two jobs: it is the operation kind kept in
	 * pendingPermissionType and the request code for the storage permission.
	 * onRequestPermissionsResult can therefore tell from the code alone which sound type to set.
	 */
	private final static int REQUEST_CODE_RINGTONE = 1;
	private final static int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * Context-menu group ids. onContextItemSelected dispatches on the group id, while the item id
	 * carries the row position, so one menu item names both the action and the track.
	 */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_CURRENT = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_PLAY = 14;
	private final static int MENU_GROUP_QUEUE = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_RESET = 18;
	private final static int MENU_GROUP_CLEAR_CACHE_ENTRY = 19;

	/**
	 * Managed-dialog ids. Showing the progress dialog starts a fetch in onPrepareDialog, and when
	 * the fetch reports back the progress dialog is replaced by the info dialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int TRACK_INFO_PROGRESS_DIALOG = 3;

	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Content view of the info dialog. onCreateDialog inflates it, onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is reset to 0 whenever new info arrives and is restored
	 * by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle and compared with no_track when
	 * playback stops.
	 */
	private String statusText;

	// bundle keys
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Read by onServiceConnected and setupTrackList, which start track 0 when it is set and then
	 * clear it. onCreate sets it to false.
	 */
	private boolean refreshPending;

	/**
	 * Refresh action item, found only when needRefreshAction keeps it in the menu. While it is
	 * null, startRefreshAnimation records its request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred spinner request. It is set when startRefreshAnimation runs before the options menu
	 * exists and is honoured by onCreateOptionsMenu once the refresh item is found. It is saved
	 * across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the playlist manager service (load or expand). False when
	 * onCreate builds the playlist directly from array resources.
	 */
	private boolean playlistExpandable;

	/**
	 * Texts shown in the info dialog. They are filled by the fetch callbacks or by showTrackInfo
	 * and are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled and when the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it to start the fetch, and it is
	 * saved as a parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True from the moment the info dialog is requested until its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * Url of the last live stream whose metadata query returned nothing. isNewBadHtml compares
	 * against it so the same stream is not queried twice in a row. volatile makes a write to it
	 * visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * With the type "Audio", this returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_" + "event";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio265928_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_ACTIVITY_TYPE;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared helper whether a parent screen is reachable for the "material" key.
	 */
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Set in onServiceConnected and cleared only in onDestroy. Binding is asynchronous, so nearly
	 * every control path checks it for null first.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * When this is null, download and delete requests are sent to AudioCacheService as intents
	 * rather than as direct calls.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Last non -1 swatch colour. onToolbarSwatchReady uses it as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled in onStop if it is still running.
	 */
	private CacheCheckTask cacheCheckTask;

	/**
	 * The activity's own playlist. onServiceConnected may replace it with the service's copy, and
	 * the playlist-manager broadcasts replace it with the loaded or expanded list.
	 */
	private Playlist playlist;
	private CacheLoadTask pendingState;

    private SeekBar seekBar;

	private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to ShareTextHelper.getDefaultText when there is no track text to share.
	 */
	int fallbackColorIndex = -1;

	/**
	 * Operation and row position kept across the permission dialogs, the settings screen and the
	 * permission callback. The value -1 means nothing is pending. Both are reset to -1 on decline,
	 * cancel or completion.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so quick repeated mode changes replace its text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyThemeColors. The initial value stays only when no swatch colour is given
	 * and the toolbar theme attribute does not resolve.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBinding prevents a second bindService while one is in flight. Both flags are reset in
	 * onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the row context menu. onCreateItemContextMenu adds an entry only when
	 * its switch is on, and onContextItemSelected checks the same switch again before acting.
	 * shareMenuVisible controls the toolbar share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/* Blinking current-time indicator */

	private boolean blinkOn = false;

	/**
	 * Created with the activity, so it posts to the thread that created it. It moves dialog
	 * changes out of fetch callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * While paused, each tick flips the current-time label between visible and invisible.
	 * BlinkController decides when ticks happen. Callers that stop it set the label VISIBLE
	 * themselves, because the last tick may have left it hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(
		new Runnable()
		{
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);

					blinkOn = !blinkOn;
				}
			}
		});

	/* Support for progress updater */

	private Runnable progressUpdater = new Runnable()
		{
			// Copies the service position into the bar and label, then reschedules itself 1000 ms
			// later only while the service is playing. The loop therefore ends by itself on pause
			// or stop, and updateSeekBar starts it again.
			public void run()
			{
				if (audioService != null)
				{
                    if (seekBar != null)
                    {
                        int pos = audioService.getPosition();

                        // A position of -1 from the service means none is known; the label then
                        // reads 0:00.
                        if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                        else
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
				}
			}
		};

	/**
	 * Binding callbacks for AudioService. The binder is a ServiceBinder whose serviceReference
	 * gives the service instance.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
		{
			// On connect, this refreshes the seek bar and starts blinking if playback is paused.
			// If the service already holds a non-empty playlist that is the same playlist, the
			// service's copy replaces the activity's and the adapter shows it. A non-empty but
			// different service playlist is left alone, and an empty or missing one is replaced by
			// the activity's. Autoplay is turned off in both handover branches, so the handover
			// itself does not start playback.
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;

				updateSeekBar();

				// While paused the time display blinks.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	            {
		            if (blinkTimer != null)
		               blinkTimer.start();
	            }

				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();

							if (a != null)
								a.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					if (refreshPending)
					{
						playTrackAt(0);
						refreshPending = false;
					}
				}

				// The indicators are redrawn from the persisted modes once the service is known.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}


			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			public void onServiceDisconnected(ComponentName className)
			{
                serviceBound = false;
            }
		};

	/**
	 * Binding callbacks for AudioCacheService. On connect, the service is switched to this
	 * activity's own cache file name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				cacheServiceBound = true;
				audioCacheService.switchCache("Audio265928_cache.dat");
			}


			public void onServiceDisconnected(ComponentName className)
			{
				cacheServiceBound = false;
				pendingState = null;
			}
		};

	/**
	 * Inflates the options menu and then trims it. Share is pinned to the toolbar when
	 * shareMenuVisible and removed otherwise; refresh is kept only when needRefreshAction is set.
	 * A spinner request made before the menu existed is applied here once refreshMenuItem is
	 * known.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);

			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (share != null)
	            {
	                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                share.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the persisted modes each time the menu opens, so
	 * changes made through the on-screen indicators also appear in the menu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

		if (shuffle != null)
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();

			if (shuffleMenu != null)
			{
				int menuItemId = R.id.shuffle_mode_on;

				ShuffleMode mode = getShuffleMode();

				switch (mode)
				{
                	case SEQUENTIAL:
                		menuItemId = R.id.shuffle_mode_off;
                        break;

                	case SHUFFLE:
           				menuItemId = R.id.shuffle_mode_on;
                		break;
                }

				MenuItem item = shuffleMenu.findItem(menuItemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);

		if (repeat != null)
		{
			SubMenu repeatMenu = repeat.getSubMenu();

			if (repeatMenu != null)
			{
				int menuItemId = R.id.repeat_mode_off;

				RepeatMode mode = getRepeatMode();

				switch (mode)
				{
                	case OFF:
                		menuItemId = R.id.repeat_mode_off;
                        break;

                	case ONE_TRACK:
                		menuItemId = R.id.repeat_mode_single;
                        break;

                	case ALL_TRACKS:
                		menuItemId = R.id.repeat_mode_all;
                        break;
				}

				MenuItem item = repeatMenu.findItem(menuItemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for the shuffle entries, so they fall through to super after switching
	 * mode. The repeat entries count as handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Refresh stores the list position and then requests a fresh expansion, which also
			// starts the spinner.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				// Analytics values are evaluated but not reported from here
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;


			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;


			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;



			// The service's current title wins unless it is empty or equals the no_track text; the
			// url is appended when the item shows urls. For example, title "X" whose item shows
			// url "u" gives listening_to("X") followed by " u". Without a track in the service,
			// the activity playlist's current item is used, and failing that the default share
			// text.
			case R.id.share:
				{
					String trackTitle = "";

					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getTrackTitle();

						if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						{
							trackTitle = getString(R.string.listening_to, title);
						}

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null && currentItem.showsUrl())
						{
							if (trackTitle.length() > 0)
								trackTitle += " ";

						trackTitle += currentItem.url;
						}
					}
					else {
						if (playlist != null && playlist.getCurrentIndex() != -1)
							trackTitle = buildNowPlayingText(playlist.getCurrentItem());
					}

					if (trackTitle.length() == 0)
						trackTitle = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackColorIndex));

					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, trackTitle);
					startActivity(i);

					handled = true;
				}
				break;


			// Stop is requested through the service's stop-action intent, not by a direct call.
			case R.id.stop:
				if (audioService != null)
	        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Worked example: title "T", no album, artist "R" and year "Y" give "T (R, Y)". Adding album
	 * "A" gives "T (A, R, Y)". If the item shows its URL, " " plus the URL is appended. With no
	 * title only the URL is used. The result is wrapped in listening_to, or is empty when there
	 * is neither a title nor a URL.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackTitle = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean albumHasValue = (album != null && album.length() > 0);
				boolean artistHasValue = (artist != null && artist.length() > 0);
				boolean yearHasValue = (year != null && year.length() > 0);

				if (albumHasValue || artistHasValue || yearHasValue)
				{
					trackTitle = title + " (";

					if (albumHasValue)
					{
						trackTitle += album;

						if (artistHasValue)
							trackTitle += ", " + artist;

						if (yearHasValue)
							trackTitle += ", " + year;
					}
					else if (artistHasValue)
					{
						trackTitle += artist;

						if (yearHasValue)
							trackTitle += ", " + year;
					}
					else if (yearHasValue)
						trackTitle += year;

					trackTitle += ")";
				}
				else
					trackTitle = title;

				if (item.showsUrl())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";

				trackTitle += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0)
				trackTitle = item.url;
		}

		return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Dispatches the control buttons by view id. Play hands the activity playlist to the service
	 * and starts its play action at the current index, or at 0 without a playlist. Prev and next
	 * go through the service only when it is playing this playlist; otherwise they move the local
	 * selection and redraw the rows.
	 */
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

					// The service receives the index in the playlist it was just given, so both
					// sides agree on which track starts.
					intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter a = recyclerView.getAdapter();

					if (a != null)
						a.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter a = recyclerView.getAdapter();

					if (a != null)
						a.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes and announces the new state with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
				// is persisted and announced.
				RepeatMode repeatMode = getRepeatMode();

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
                }
            }
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the per-row menu. Each entry's item id is the row position, which
	 * onContextItemSelected uses to find the track. An invalid position gives an empty menu, and
	 * the ringtone entry also needs telephony hardware.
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
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationSoundEnabled)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmSoundEnabled)
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * An item id of -1 goes to super. A recognised group is reported as handled even when its
	 * guard skipped the action, while an unknown group returns super's result directly.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int menuItemId = item.getItemId();

		if (menuItemId != -1)
		{
			switch (item.getGroupId())
			{
				// Write-settings access is checked first. Without it, the user is sent to the
				// settings screen and onActivityResult resumes the operation; with it,
				// saveWithPermission goes on to check storage permission.
				case MENU_GROUP_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							saveWithPermission(REQUEST_CODE_RINGTONE, menuItemId);
						else
						{
							// The settings will be synchronized in the permission callback

							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, menuItemId);
						}
					}
				}
				break;

				case MENU_GROUP_NOTIFICATION_SOUND:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
							saveWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, menuItemId);
						else
						{
							// The settings will be synchronized in the permission callback

							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, menuItemId);
						}
					}
				}
				break;

				case MENU_GROUP_ALARM_SOUND:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
							saveWithPermission(REQUEST_CODE_ALARM_SOUND, menuItemId);
						else
						{
							// The settings will be synchronized in the permission callback

							requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, menuItemId);
						}
					}
				}
				break;

				// The share text for the chosen row comes from buildNowPlayingText, with the
				// default text used when that returns empty.
				case MENU_GROUP_SHARE:
            		if (shareEnabled)
            		{
            			Intent intent = null;

            			if (playlist != null)
            			{
	            			AudioItem selectedItem = playlist.getItem(menuItemId);

	            			if (selectedItem != null)
	            			{
								String shareText = buildNowPlayingText(selectedItem);

								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackColorIndex));

		            			intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
	            			}
	            			else
	        					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            			}
            			else
        					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

  	                	if (intent != null)
                			startActivity(intent);
            		}
					break;

			// Storing the item and then showing the progress dialog is what starts the fetch,
			// because onPrepareDialog reads pendingTrackInfoItem.
			case MENU_GROUP_TRACK_INFO:
				AudioItem selectedItem = (playlist == null) ? null : playlist.getItem(menuItemId);

				if (selectedItem != null)
				{
					selectedItem.source.isLive();

					pendingTrackInfoItem = selectedItem;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
				break;

			// Live streams and items that are not downloadable are skipped. A bound cache service
			// is called directly; otherwise an intent carries the url and autoplay true.
			case MENU_GROUP_DOWNLOAD_CURRENT:
				AudioItem selectedItem6 = (playlist == null) ? null : playlist.getItem(menuItemId);

				if (selectedItem6 != null && selectedItem6.isDownloadable() && !selectedItem6.source.isLive())
				{
					if (audioCacheService != null)
						audioCacheService.download(selectedItem6.url, false, true);
					else
					{
						// Service not bound: hand the download request over by intent

						Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", selectedItem6.url);
						intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);

						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			// Same path as the entry above, but the download does not autoplay.
			case MENU_GROUP_DOWNLOAD:
				AudioItem selectedItem7 = (playlist == null) ? null : playlist.getItem(menuItemId);

				if (selectedItem7 != null && selectedItem7.isDownloadable() && !selectedItem7.source.isLive())
				{
					if (audioCacheService != null)
						audioCacheService.download(selectedItem7.url, false, false);
					else
					{
						// Service not bound: hand the download request over by intent

						Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", selectedItem7.url);
						intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
				break;

			// Cancelling needs the bound cache service; this path has no intent fallback.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cancelItem = playlist.getItem(menuItemId);

					if (cancelItem != null)
						audioCacheService.cancelDownload(cancelItem.url);
				}
				break;

			case MENU_GROUP_PLAY:
				playTrackAt(menuItemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_QUEUE:
				playTrackAt(menuItemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing. Other rows are ignored.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// For the track now playing, this seeks the service to 0 and clears its cached
			// position. For any other row, only the cached position is cleared, which needs the
			// cache service. Rows are redrawn only when one of these happened.
			case MENU_GROUP_RESET:
				boolean updateCaches = false;

				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setPosition(playlist.getUrl(menuItemId), 0);

						updateCaches = true;
					}
					else
					{
						// Reset the position in the cache as well

						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUrl(menuItemId), 0);
							updateCaches = true;
						}
					}

					if (updateCaches)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();

						if (a != null)
								a.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached file for the row, falling back to a DELETE intent when the cache
			// service is not bound.
			case MENU_GROUP_CLEAR_CACHE_ENTRY:
				AudioItem selectedItem10 = (playlist == null) ? null : playlist.getItem(menuItemId);

				if (selectedItem10 != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCache(selectedItem10.url);
					else
					{
						// Service not bound: hand the delete request over by intent

						Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", selectedItem10.url);

						startService(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
            }

			handled = true;
        }
		else
			handled = super.onContextItemSelected(item);

        return handled;
	}

	/**
	 * Creates the two managed dialogs. The info dialog's OK button and its cancel both clear
	 * showingTrackInfo, so a recreated activity does not reopen it. Cancelling the progress dialog
	 * cancels the fetch and removes the dialog, so it is built afresh next time.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog loadingDialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView = (View)LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				loadingDialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
    	            		public void onCancel(DialogInterface dialog)
    	            		{
    	            			showingTrackInfo = false;
    	            		}
                		})
					.create();
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog fileDownloadDialog = new ProgressDialog(this);

				loadingDialog = fileDownloadDialog;
				fileDownloadDialog.setMessage(getString(R.string.getting_track_info));
				fileDownloadDialog.setIndeterminate(true);
				fileDownloadDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
        	            public void onCancel(DialogInterface dialog)
        	            {
        	            	if (trackInfoTask != null)
        	            	{
        	            		trackInfoTask.cancel(true);
        	            		trackInfoTask = null;
        	            		pendingTrackInfoItem = null;

        	            		removeDialog(TRACK_INFO_PROGRESS_DIALOG);
        	            	}
        	            }
                	});
				break;

			default:
				loadingDialog = super.onCreateDialog(id);
				break;
		}

		return loadingDialog;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown or hidden together,
	 * depending on whether its value is empty. For the progress dialog, the fetch matches the
	 * pending item: a metadata query for live streams, an asset tag read for bundled files, and a
	 * remote read for anything else. Without a pending item, the dialog removal and an error toast
	 * are posted.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					// An empty or missing title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				// Artist

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Album

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// Year

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Shoutcast info

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				// Description

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted so that it runs after the current pass, once the new text is laid
						// out, and the offset saved in onSaveInstanceState can take effect.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}

		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			final AudioItem item = pendingTrackInfoItem;

			if (item != null)
			{
				// A live stream whose url equals lastBadHtml is not queried again; it goes
				// straight to showTrackInfo with empty info.
				if (item.source.isLive())
				{
					if (isNewBadHtml(item.url))
					{
						pendingTrackInfoItem = item;

						TaskCallback<TrackInfo2> metadataCallback = new TaskCallback<TrackInfo2>()
							{
								public void onTaskComplete(TrackInfo2 info)
								{
									// Remember streams without metadata so they are not queried again
									if (info == null || info == TrackInfo2.empty())
										lastBadHtml = item.url;

									showTrackInfo(item, info);
								}
							};

						MetadataTask metadataTask = new MetadataTask(metadataCallback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.url);
					}
					else
						showTrackInfo(item, TrackInfo2.empty());
				}
				else
				{
					pendingTrackInfoItem = item;

					// The title falls back to the playlist title when the tags give none. Album,
					// artist and year come only from the tags and are empty strings without a
					// result. The description always comes from the playlist item, and the
					// shoutcast text stays blank for tracks that are not live.
					TaskCallback<AudioItem> trackInfoCallback = new TaskCallback<AudioItem>()
						{
							public void onTaskComplete(AudioItem info)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								removeDialog(TRACK_INFO_PROGRESS_DIALOG);

								// Tags read from the track, falling back to the playlist entry
								trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
								trackInfoAlbum = (info != null) ? info.album : "";
								trackInfoArtist = (info != null) ? info.artist : "";
								trackInfoYear = (info != null) ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG);
							}
						};

	                // The asset path is prefixed with the playlist folder when the folder is not
	                // empty. For example, folder "f" and url "a.mp3" give "f/a.mp3".
	                if (item.isAsset())
	                {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
						trackInfoTask = assetTask;

						try
						{
							String assetPath = item.url;
							String playlistFolder = (playlist != null) ? playlist.folder : null;

							if (playlistFolder != null && !"".equals(playlistFolder))
								assetPath = playlistFolder + "/" + assetPath;

							// If opening fails, the item falls back to the info its playlist entry
							// holds, through showTrackInfo with empty info.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
									{
										public void run()
										{
											// The asset could not be read; show what the playlist knows
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.url);
	                }
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							Toast.makeText(Audio265928.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	/**
	 * Returns true for any non-null url other than the last one recorded as having no metadata. A
	 * null url always returns false. While lastBadHtml is null, every non-null url returns true.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * Clears the fetch state at once, then on the handler swaps the progress dialog for the info
	 * dialog. With stream metadata, the current song appears two line separators below the
	 * playlist title. The shoutcast text then lists online status, listeners, peak, maximum and
	 * bitrate on separate lines. Artist, album and year are blanked on this path.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 ti)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);

						String crlf = System.getProperty("line.separator");

						if (ti == null || ti == TrackInfo2.empty())
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							if (ti.getSongTitle().length() > 0)
								trackInfoTitle = item.title + crlf + crlf + ti.getSongTitle();
							else
								trackInfoTitle = item.title;

							trackInfoShoutcast = (ti.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf +
										getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + crlf +
										getString(R.string.metadata_peak_listeners, ti.peakListeners) + crlf +
										getString(R.string.metadata_max_listeners, ti.maxListeners) + crlf +
										getString(R.string.metadata_bitrate, ti.bitrate);
						}

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);

						isNewBadHtml(item.url);
					}
				});
		}
	}

	/**
	 * Inflates the controls stub, wires the buttons and the list, and restores dialog and toolbar
	 * state from the bundle. Then it obtains the playlist. If the playlist manager is busy, it
	 * waits for the manager's broadcast and restarts the spinner while expanding. An expandable
	 * playlist is loaded from its saved file. Otherwise a fixed playlist is built at once from
	 * array resources and shown.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio265928_activity_title);

        ViewStub v = (ViewStub)findViewById(R.id.music_controls);

		if (v != null)
		{
			v.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			v.setInflatedId(-1);

			View stuff = v.inflate();

			if (stuff == null)
				v.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfoOnReattach = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// An interrupted fetch also counts as a dialog to reshow, so the load below asks for a
			// maximum age of 0 rather than one day.
			showTrackInfoOnReattach = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null)
				setTrackTitle(this.statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

		refreshPending = false;

		if (Audio265928_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; after recreation the bundled values are
				// kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio265928_track_types,
					R.array.Audio265928_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio265928_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio265928_track_types,
					R.array.Audio265928_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A saved playlist up to one day old is reused unless track info is being shown
				loadPlaylist((showingTrackInfo || showTrackInfoOnReattach) ? 0 : 86400000);
			}
			else
			{
				// A non-expandable playlist is built here directly, without going through the
				// playlist manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio265928/playlist_748421_540217_265928";
				expander = expander.withResources(this, R.array.Audio265928_track_files,
						R.array.Audio265928_track_titles,
						R.array.Audio265928_track_descriptions,
						R.array.Audio265928_track_types);
				expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				setupTrackList();
			}
		}

        // This activity can change the media volume by pressing the on-screen buttons.
        // Specify explicitly that it is the media volume that we want to control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Stays -1 when no default display is returned.
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes the colours come from the toolbar theme; onToolbarSwatchReady applies them
		// again later with the swatch colour.
		applyThemeColors(-1);
    }

	/**
	 * Binds to the playback service unless it is bound or a bind is already in flight, and
	 * registers the three receivers. onStop nulls each receiver field, so these checks register
	 * each receiver once per start.
	 */
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilterFilter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
	        audioServiceFilterFilter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioServiceFilterFilter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
	        audioServiceFilterFilter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
	        audioServiceFilterFilter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
	        audioServiceFilterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioServiceFilterFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playListFilter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playListFilter.addAction("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playListFilter.addAction("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playListFilter.addAction("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playListFilter.addAction("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.ERROR");
			playListFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
					registerReceiver(playlistManagerReceiver, playListFilter);
		}

		// Without a connected service the bar is disabled here; onServiceConnected calls this
		// again once the service is available.
		updateSeekBar();
	}

	/**
	 * For expandable playlists, this acts on the manager's last status. EXPANDED starts a new
	 * expansion, SAVED reloads with the one-day limit, and any other status leaves the current
	 * list unchanged.
	 */
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio265928_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}

	/**
	 * Looks up the bar on every call, because onStop clears the field. The bar is enabled only
	 * when the service is playing this playlist. In that case the max is set to the duration,
	 * position and labels are copied, the 1000 ms loop restarts while playing, a drag listener is
	 * installed, and the play/pause buttons are synced.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

	            if (audioService.hasTrack())
	            {
				seekBar.setMax(audioService.getDuration());

				// The title is read from the service only when trackTitleView is null, which
				// playTrackAt and onStop both ensure.
				if (trackTitleView == null)
	            	setTrackTitle(audioService.getTrackTitle());

		        int pos = audioService.getPosition();

		        if (pos != -1)
		        {
		            seekBar.setProgress(pos);
		            setCurrentTimeText(TimeFormatter.format(pos));
		        }
		        else
		        {
		            seekBar.setProgress(0);
		            setCurrentTimeText("0:00");
		        }

				int duration = audioService.getDuration();

				if (duration != -1)
					setTotalTimeText(TimeFormatter.format(duration));
				else
					setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
	            }
	            else
	                seekBar.setProgress(0);

	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    	        {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// A user drag seeks the service only when it is playing this playlist, but
						// the label follows the thumb either way.
						if (fromUser && audioService != null)
						{
	                        if (isPlayingCurrentPlaylist())
	                            audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

	                public void onStartTrackingTouch(SeekBar seekBar)
	                {
	                }

	                public void onStopTrackingTouch(SeekBar seekBar)
	                {
	                }
		        });

        	    updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

   /**
    * Broadcasts are ignored unless the service is playing this playlist. The STATE_CHANGED extra
    * must name a PlaybackState constant, because valueOf throws otherwise. Each state updates the
    * buttons, the blinking and the bar, and the rows are then redrawn.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
    {    
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
				if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
						// Preparing already shows the pause button, stops blinking and resets the
						// bar to 0.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTrackTitle());

							updatePlayPauseButtons(true);

		                    if (blinkTimer != null && currentTimeView != null)
		                    {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
		                    }

                            if (seekBar != null)
		                        seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
							break;

						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

		                    if (blinkTimer != null && currentTimeView != null)
		                    {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
				            }
							break;

						case Paused:
							updatePlayPauseButtons(false);

			                if (blinkTimer != null)
			                   blinkTimer.start();
		                    break;

						// On stop the bar returns to 0 and the time label shows "0:00" steadily.
						case Stopped:
							// onStop may have cleared the field, so the bar is looked up again.
							if (seekBar == null)
		                        seekBar = (SeekBar)findViewById(R.id.seekbar);

							if (seekBar != null)
		                        seekBar.setProgress(0);

	                        setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

			                if (blinkTimer != null && currentTimeView != null)
			                {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title line is blanked on stop unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                            setTrackTitle("");
	                		break;
	                }

	                RecyclerView.Adapter a = recyclerView.getAdapter();

	                if (a != null)
	                	a.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position extra defaults to 0 when it is missing.
						int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");

					// Empty text becomes no_track. While the service is stopped, a real title is
					// replaced by an empty string unless the status already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
	            }
	            else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action))
	            {
	            }
	            else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
	            {
					// Error text replaces the title line; a missing message leaves the line
					// unchanged.
					String errorMsg = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");

					if (errorMsg != null)
						setTrackTitle(errorMsg);
	            }
            }
        }        
    }

	/**
	 * Makes a freshly loaded playlist the service's playlist while keeping the service's place in
	 * it. If the service's list does not match the activity's but is the same playlist as the new
	 * one, the service's current item is looked up in the new list. The lookup goes by index if
	 * that index still holds the item, otherwise by item, otherwise by url, and the match becomes
	 * current. The new list then takes the service's playback state and is handed over.
	 */
	private void syncServicePlaylist(Playlist latestPlaylist)
	{
		if (audioService != null && latestPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist))
				{
					// A service playing some other playlist is left untouched, and nothing is
					// handed over.
					if (!servicePlaylist.isSamePlaylist(latestPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// Find the service's current item again if its index no longer points to it
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem actualCurrentItem = audioService.getCurrentItem();

						if (actualCurrentItem != null)
						{
							index = latestPlaylist.indexOf(actualCurrentItem);

							// The url is tried when matching by item finds nothing.
							if (index == -1)
								index = latestPlaylist.indexOf(actualCurrentItem.url);
						}
						else
							index = -1;
					}

					if (latestPlaylist.isValidIndex(index))
						latestPlaylist.setCurrentIndex(index);
				}

				latestPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(latestPlaylist);
			audioService.startIndex = 0;
		}
	}

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			if ("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
	            // Computed before playlist is replaced, so it compares the service's list with the
	            // previous activity list. When it is true, the service is given the new list
	            // below.
	            boolean playingCurrentSet = (audioService != null) &&
    	        	(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist latestPlaylist = Audio265928_PlaylistManager.getCurrentPlaylist();

				if (latestPlaylist != null)
				{
					// The persisted modes override any modes stored in the loaded playlist.
					playlist = latestPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again, now carrying the persisted modes.
					savePlaylist();

					if (playingCurrentSet)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	        		{
		                if (blinkTimer != null)
		                   blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no saved playlist or it is too old; get a fresh one
	            expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same check as for a loaded playlist, again made before playlist changes.
				boolean playingCurrentSet = (audioService != null) &&
    	        	(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist latestPlaylist = Audio265928_PlaylistManager.getCurrentPlaylist();

				if (latestPlaylist != null)
				{
					playlist = latestPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingCurrentSet)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager has no playlist to return.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
				// by stopping the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

	protected void setContentView()
	{
        // The base class calls this to set the screen's layout.
        setContentView(R.layout.audio_main);
    }

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the playlist unless the manager is busy saving or expanding, cancels the cache check,
	 * unbinds, and unregisters the receivers. It also clears the cached views so they are looked
	 * up again on the next start.
	 */
	protected void onStop()
	{
		super.onStop();

        if (playlistExpandable && !Audio265928_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

        if (serviceBound || serviceBinding)
        {
			// Unbinding happens after a completed bind or one still in flight.
			unbindService(serviceConnection);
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

        // Clearing this makes the next updateSeekBar pull the title from the service again.
        trackTitleView = null;
        seekBar = null;

		stopRefreshAnimation();
	}

	protected void onPause()
	{
		super.onPause();
		// Runs on every pause, storing the list position, playback state and current index in the
		// activity's preferences.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Cancels any fetch still running. The service reference is dropped here, not in
	 * onServiceDisconnected.
	 */
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
        audioService = null;
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending; onCreate treats its presence as a reason to show
		// the dialog again.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is read only while the info dialog is showing. Otherwise the key
		// is absent and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * A colour of -1 means no swatch. The controls background is then left alone, but the contrast
	 * colour is still applied.
	 */
	protected void onToolbarSwatchReady(int color, int contrastColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

	        LinearLayout controller = (LinearLayout)findViewById(R.id.music_controls);

			if (controller != null)
				controller.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(contrastColor);
	}

    protected void onUserLeaveHint() {}
    protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }
    protected void onResume() { super.onResume(); }

	/**
	 * Background pass that reconciles cache entries with the playlist. An entry marked downloaded
	 * whose file is missing is unmarked. With the playback service present, queued entries are
	 * downloaded when auto-download is on, and PLAYING or STREAMING marks on tracks other than the
	 * service's current one become STOPPED. The current track's entry is set from the service
	 * state. The result tells onPostExecute whether anything changed.
	 */
	final class CacheCheckTask extends AsyncTask
	{
    	/**
    	 * The owning activity. It must be set before execute, because doInBackground reads its
    	 * playlist and services.
    	 */
    	Audio265928 activity;

	    protected Object doInBackground(Object[] parms)
    	{
    		boolean result = false;

	        if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean maintainCache = CacheSettings.isDownloadCheckEnabled();
    			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

	            if (activity.audioService != null)
	            {
		            boolean syncPlaylists = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		            // When the service is playing another playlist, syncPlaylists is false, so the
		            // current-track branch below does not run for any row.
		            AudioItem currentItem = syncPlaylists ? activity.audioService.getCurrentItem() : AudioItem.empty();

		            int i = 0;
		            int playlistSize = activity.playlist.size();

		            // Update and resume downloads if necessary

		            for (i = 0; i < playlistSize && !isCancelled(); i++)
		            {
		        		AudioItem item = activity.playlist.getItem(i);

		        		if (item != null)
		        		{
		        			String key = item.url;
		        			boolean currentMatch = item.isSameTrack(currentItem);
		        			boolean fileExists;

		        			if (activity.audioCacheService.contains(key))
		        			{
			        			CacheItem curItem = activity.audioCacheService.getItem(key);

			        			if (curItem.downloaded)
			        			{
			        				fileExists = false;

		                            // With isDownloadCheckEnabled off the file is never checked. Every
		                            // entry marked downloaded is then reset to not downloaded.
		                            if (maintainCache)
		                            {
		                                if (activity.audioCacheService != null && key != null && key.length() > 0)
		                                {
		                                    File f = new File(activity.audioCacheService.getFilePath(key));

		                                    if (f.exists())
		                                        fileExists = true;
		                                }
		                            }

			        				if (!fileExists)
			        				{
			        					result = true;
			        					activity.audioCacheService.setDownloaded(key, false);
			        				}
			        			}

			            		CacheItem.CacheState ts = curItem.state;

			            		// Queued entries start downloading only with auto-download on, and
			            		// never for live streams or items that are not downloadable.
			            		if (autoDownload && ts == CacheItem.CacheState.QUEUED)
			            		{
			                        if (item.isDownloadable() && !item.source.isLive())
			                            activity.audioCacheService.download(item.url, false, false);
				                }
				                else if (ts == CacheItem.CacheState.PLAYING || ts == CacheItem.CacheState.STREAMING)
			            		{
			                    	// A PLAYING or STREAMING mark stays only on the service's
			                    	// current track of this playlist.
			                    	if (!syncPlaylists || !currentMatch)
					                {
					                	result = true;
					                	activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
					                }
						        }
		        			}

		        			// The current track's entry ends as STREAMING or PLAYING while playing
		        			// and PAUSED while paused. Any other service state leaves it
		        			// unchanged.
		        			if (syncPlaylists && currentMatch)
		                    {
		                        if (activity.audioService.isPlaying())
		                    	{
		                    		if (activity.audioService.isStreaming())
		                    		{
		                    			result = true;
		                    			activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
		                        	}
		                    		else
		                    		{
		                    			result = true;
		                    			activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
		                        	}
		                    	}
		                    	else if (activity.audioService.isPaused())
		                    	{
		                        	result = true;
		                        	activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
		                        }
		                    }
		                }
		            }
	            }
	            else
	            {
		            // Without the playback service, only the downloaded-file check runs.
		            int i = 0;
		            int playlistSize = activity.playlist.size();

		            for (i = 0; i < playlistSize && !isCancelled(); i++)
		            {
		        		AudioItem item = activity.playlist.getItem(i);

		        		if (item != null)
		        		{
		        			String key = item.url;

		        			if (activity.audioCacheService.contains(key))
		        			{
			        			CacheItem curItem = activity.audioCacheService.getItem(key);

			        			if (curItem.downloaded)
			        			{
			        				boolean fileExists = false;

		                            if (maintainCache)
		                            {
		                                if (activity.audioCacheService != null && key != null && key.length() > 0)
		                                {
		                                    File f = new File(activity.audioCacheService.getFilePath(key));

		                                    if (f.exists())
		                                        fileExists = true;
		                                }
		                            }

			        				if (!fileExists)
			        				{
			        					result = true;
			        					activity.audioCacheService.setDownloaded(key, false);
			        				}
			        			}
		        		    }
		                }
		            }
		        }
		    }

    		return Boolean.valueOf(result);
        }

	    protected void onCancelled()
    	{
        }

    	protected void onPostExecute(Object result)
    	{
			// Rows are redrawn only when the pass reported a change and the task was not
			// cancelled.
			boolean dataChanged = ((Boolean)result).booleanValue();

			// Update UI from UI thread

			if (!isCancelled() && dataChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();

					if (a != null)
						a.notifyDataSetChanged();
				}
			}
    	}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

   public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** The wait for track info is over: the refresh spinner stops. */
	static void markInfoDialogHidden(Audio265928 owner)
	{
		owner.stopRefreshAnimation();
	}

	/** The track info dialog is about to show: it opens scrolled to the top. */
	static void markInfoDialogShowing(Audio265928 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	/** Redraws the list, so its rows follow the latest state. */
	static void notifyManager(Audio265928 owner)
	{
		owner.setupTrackList();
	}

	/**
	 * Creates the adapter the first time, with this activity as all three listeners, and later
	 * only swaps its playlist. It also restores the scroll position that savePlaylistState stored.
	 */
	private void setupTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter a = new PlaylistAdapter(this,
						this,
						this, playlist, R.layout.audio_list_row_audio265928);

				recyclerView.setAdapter(a);
			}
			else
			{
				PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();

				if (a != null)
					a.setPlaylist(playlist);
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);

			if (state != null)
			{
				// Defaults to the top row when no position has been saved.
				int listIndex = state.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if (refreshPending && playlist != null && audioService != null)
			{
				boolean serviceSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isPreparing())
					playTrackAt(0);
				else if (audioService.isPaused())
				{
					if (!serviceSame)
						playTrackAt(0);
				}

					refreshPending = false;
			}
		}
	}

	/**
	 * Selects the position, then reads the item from the adapter at that position. The playlist
	 * goes to the service, which is started with the play action and TRACK_INDEX. If the service
	 * is not bound, the same intent is used to bind it; if it is bound, the bar is refreshed.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (a == null) ? null : (AudioItem)a.getItem(position);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);

			startService(intent);

			// This should trigger an update to the player controls
            trackTitleView = null;

            if (!serviceBound)
            {
                // Setting the flag keeps onStart from starting a second bind, and onStop unbinds
                // this one as well.
                serviceBinding = true;
			    bindService(intent, serviceConnection, BIND_AUTO_CREATE);    
            }
            else
                updateSeekBar();
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
	 * service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a connected service whose playlist is the same playlist as the activity's.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTotalTimeText(String timeString)
	{
        // The view is looked up lazily, so a call made before it exists still succeeds on a later
        // call.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
            totalTimeView.setText(timeString);
	}

	private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTrackTitle(String newText)
    {
		// The text is stored even when the view is missing, so the bundle and the Stopped check
		// always see the latest value.
		statusText = newText;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(newText);
        }
    }

	/**
	 * Expanding the refresh item's action view shows the progress spinner. Without the item, the
	 * request waits in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * The deferred request is cleared even when there is no item to collapse.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and that is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the call
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored name is parsed with valueOf. A missing key yields OFF because OFF's name is the
	 * default. The playlist and service fallbacks run only when the preferences object is null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null)
			repeatMode = RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null)
			shuffleMode = ShuffleMode.valueOf(settings.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Sets the mode on the activity playlist and on the service playlist, and reshuffles each when
	 * the mode is SHUFFLE. The mode is then persisted and the optional message shown.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				boolean shuffleServicePlaylist = true;

				// Don't shuffle the service playlist again if it is the activity playlist

				if (playlist != null)
					shuffleServicePlaylist = !audioServicePlaylist.hasSameTracks(playlist);

				// Shuffling is skipped when the service list holds the same tracks as the activity
				// list that was just shuffled.
				if (shuffleServicePlaylist)
					audioServicePlaylist.shuffle();
			}
		}

    	updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is updated through its setter and the local playlist directly. The mode is then
	 * persisted, so getRepeatMode returns it everywhere.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE tints the indicator with the active colour. Every other mode resets the icon and
	 * applies the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
            }
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon with the active tint. ALL_TRACKS uses the plain icon with
	 * the active tint, and OFF the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
	                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
            }
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the service starts, so
	 * the manager has it when it handles SAVE.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.action.SAVE", null, this, Audio265928_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265928_playlist.json");

		Audio265928_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.action.LOAD", null, this, Audio265928_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265928_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Gives the manager a fresh expander-built playlist carrying the current modes and class name.
	 * It passes the resource array ids and asks for the result to be saved. The answer comes back
	 * as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265928_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio265928/playlist_748421_540217_265928";
		expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio265928_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265928_track_files);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265928_track_titles);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265928_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265928_track_types);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265928_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no per-app write-settings grant, so this returns true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the pending operation, then checks storage permission. If the permission is missing,
	 * it shows a rationale dialog or requests the permission directly, using the operation as the
	 * request code. If it is held, the sound is set at once and the pending state is cleared.
	 */
	private void saveWithPermission(int operation, int itemIndex)
	{
		pendingPermissionType = operation;
		pendingPermissionItem = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending operation, which
									// onRequestPermissionsResult maps back to a sound type.
									ActivityCompat.requestPermissions(Audio265928.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);

									break;

								default:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					});
			}
			else
			{
					ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						operation);
			}
		}
		else
		{
			switch (operation)
			{
				case REQUEST_CODE_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_NOTIFICATION_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_ALARM_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	private boolean hasTelephony()
	{
		// PHONE_TYPE_NONE means there is no phone radio. A missing TelephonyManager counts as
		// having telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return (tm != null) ? (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
	}

	/**
	 * Records the operation, then asks for confirmation. A positive answer opens the system
	 * write-settings screen for this package, and the result returns through onActivityResult
	 * under REQUEST_CODE_SYSTEM_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int operation, int itemIndex)
	{
		pendingPermissionType = operation;
		pendingPermissionItem = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
							startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
							break;

						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			});
	}

	/**
	 * Requires mounted external storage, a valid row, an item that is not live, and telephony for
	 * the ringtone type. When all hold, SetRingtoneService receives the item, the playlist folder
	 * and the type. Each failed check shows its own toast.
	 */
	private void setAsSound(int itemIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);

				if (item != null)
				{
					if (item.source.isLive())
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Callers switch on which, BUTTON_POSITIVE or BUTTON_NEGATIVE, and dismissal with back reaches
	 * cancelListener. Both callers clear the pending operation on anything other than positive.
	 */
	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Throws for any type other than the three RingtoneManager types, and setAsSound's callers
	 * pass only those.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String result = null;

		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Empty or null messages are dropped; otherwise the shared toast's text is replaced and it is
	 * shown again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Back from the settings screen, a granted write-settings access resumes the pending
	 * operation, which may then ask for storage permission. Without the access, the pending
	 * operation is dropped. super always receives the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_SYSTEM_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionItem != -1)
						saveWithPermission(pendingPermissionType, pendingPermissionItem);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// An empty grantResults, as for an interrupted request, counts as a denial. Whatever the
		// outcome, and also for unknown codes, the pending operation is cleared afterwards.
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case REQUEST_CODE_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case REQUEST_CODE_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * A themeColor of -1 takes the primary colour of the toolbar theme; any other value is used as
	 * given. The inactive colour is the theme's secondary colour derived from the active one.
	 * Buttons and time labels get the active colour and the two indicators the inactive one, until
	 * their update methods tint them by mode.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (resId != 0)
			{
				Context context = ThemeUtils.getThemedContext(this, resId);
				activeColor = ThemeUtils.getPrimaryColor(context);
			}
		}
		else
			activeColor = themeColor;

		inactiveColor = activeColor;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (resId != 0)
		{
			Context context = ThemeUtils.getThemedContext(this, resId);
			inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
		}

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
			textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
			textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Set in onCreate from the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Flags that the instance is being retained across a configuration change and returns the base
	 * class's result unchanged.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
