/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and offers per-track
 * actions: sharing, a track info dialog, cache downloads, and setting a track as the ringtone,
 * notification or alarm sound. The list is built either straight from resource arrays or by
 * Audio265933_PlaylistManager, which this activity starts with LOAD, EXPAND and SAVE intents. The
 * manager's results arrive as broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * service and registers three receivers, and onStop undoes both, so service updates reach the
 * controls only between those calls. Shuffle and repeat modes live in SharedPreferences and are
 * copied into the activity's and the service's playlists.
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

import com.mivorio.dev540217.app748421.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app748421.Playlist.PlaylistSource;
import com.mivorio.dev540217.app748421.Playlist.RepeatMode;
import com.mivorio.dev540217.app748421.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click target for the transport buttons. It is also passed three times to
 * PlaylistAdapter in refreshList, as the item-click and context-menu listener, so row taps and
 * long-presses come back here with a list position.
 */
public class Audio265933 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set in playbackConnection.onServiceConnected and cleared only in onDestroy. It stays null
	 * until the bind completes, so every use checks it first; onServiceDisconnected leaves it set
	 * and clears only serviceBound.
	 */
	private AudioService audioService;

	/**
	 * Only read, as the second argument of ShareTextHelper.getDefaultText when the share menu item
	 * or the share context action needs fallback text.
	 */
	int stationIndex = -1;

	// Status
	private String statusText;

	/**
	 * Request codes 1 to 3 name the sound slot a track goes to. requestStoragePermission and
	 * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM, and they wait in pendingRequestCode while the write-settings screen is open.
	 */
	private static final int REQUEST_METHOD_RINGTONE = 1;
	private static final int REQUEST_METHOD_NOTIFICATION = 2;
	private static final int REQUEST_METHOD_ALARM = 3;
	/**
	 * Passed to startActivityForResult for the system write-settings screen and matched in
	 * onActivityResult. It must differ from 1 to 3, which go to requestPermissions.
	 */
	private static final int REQUEST_SYSTEM_SETTING_PERMISSION = 50;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: the progress
	 * dialog starts the metadata lookup, and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * The group id selects the action in onContextItemSelected, while each menu item's id carries
	 * the track position. onCreateItemContextMenu adds groups 1 to 4 and 6; onContextItemSelected
	 * also dispatches on groups 11 to 19.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_START = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND_TO_BEGINNING = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * A separate preference file for shuffle and repeat modes, stored as enum constant names and
	 * read back with valueOf. The scroll and playback positions go to getPreferences instead,
	 * which is a different file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app748421.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Keep a sound-setting request alive across the asynchronous rationale dialog, write-settings
	 * screen and permission prompt. pendingActionType holds the track position, not an action. -1
	 * in either field means nothing is pending, and each path that ends the flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingActionType = -1;

	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private static boolean isFirstRun = true;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text on screen instead of
	 * queueing behind the previous one.
	 */
	private Toast toast = null;

	/**
	 * Static, so all instances of this activity share one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Placeholders until applyControlColors runs at the end of onCreate. normalColor tints the
	 * transport buttons and time texts; accentColor tints the shuffle and repeat indicators when
	 * they are off.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int swatchColor;

	/**
	 * serviceBinding is set just before bindService, and serviceBound when the connection arrives.
	 * onStop unbinds when either is true, so a bind that has not connected yet is still released.
	 * onStart skips binding while either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context menu entries and their handlers. With these defaults only
	 * track info and share appear in the menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Captured once in onCreate from the default display; it stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the fixed key material.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio265933_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private MetadataLoadTask metadataTask;
	private CacheLoadTask cacheLoadTask;

	/**
	 * Set to false in onCreate. While it is true, refreshList and onServiceConnected start track 0
	 * and then clear it.
	 */
	private boolean needsRefreshFlag;

	// menu stuff
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * starts the spinner once refreshMenuItem is found. It is saved in the instance state, so a
	 * rotation during expansion keeps it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track types mark the playlist as expandable, so its contents go through
	 * Audio265933_PlaylistManager. onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio265933_activity_title);

		// Inflates the transport controls into the stub. NO_ID makes the inflated root keep the id
		// from its own layout instead of taking the stub's id; a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached by updatePlayPauseButtons. Each lookup is
		// null-checked, so a layout without a given control still works.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// A fixed size lets the list skip re-measuring itself when the adapter content changes.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the previous instance was fetching or showing track info; it switches the
		// playlist load below to a zero max age.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running is restored as its item, and onPrepareDialog for the
			// progress dialog restarts the lookup from it.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title text back on screen before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		needsRefreshFlag = false;

		// When the manager is not busy, this instance decides how to build the playlist. When it
		// is busy, a broadcast from that work will deliver the playlist, so only the flags and the
		// spinner are restored here.
		if (!Audio265933_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The manager service loads expandable playlists from the saved JSON file. A
			// PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver start an expansion instead.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio265933_track_types, R.array.Audio265933_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max cache age is 86400000 ms, which is 24 hours, on a normal start, and 0
				// when track info is being shown or restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built straight from the resource arrays. path
				// must stay equal to the one used in expandPlaylist.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.path = "Audio265933/playlist_748421_540217_265933";
				PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio265933_track_files,
				                                                         R.array.Audio265933_track_titles,
				                                                         R.array.Audio265933_track_descriptions,
				                                                         R.array.Audio265933_track_types);
				// Modes come from the saved preferences, so a freshly built list starts with the
				// last shuffle and repeat choice.
				resourceBuilder.expandMode = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				// Builds the adapter around the new playlist and scrolls to the saved position.
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Runs only on a fresh start, because a restored bundle already holds these flags.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio265933_track_types,
				                                                                R.array.Audio265933_track_files);
			}
			// Expansion runs in the manager, so the new instance must show the spinner again;
			// during a plain load the spinner stays hidden.
			if (Audio265933_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme; onToolbarSwatchReady may later repaint with
		// a concrete text color.
		applyControlColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// cancel(true) interrupts the running lookup. Dropping the reference and the pending item
		// leaves no lookup state behind for the dialogs.
		if (metadataFetchTask != null)
		{
			metadataFetchTask.cancel(true);
			metadataFetchTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// -1 means no swatch was found, so the control bar keeps its background. The text color is
		// applied either way, and -1 there falls back to the theme.
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyControlColors(textColor);
	}

	// A color of -1 means the color is taken from the toolbar theme.
	private void applyControlColors(int color)
	{
		if (color == -1)
		{
			// Reads the toolbar theme attribute. 0 means there is none, and then the previous
			// normalColor stays.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			normalColor = color;
		}

		// The accent starts equal to the normal color and becomes the themed secondary color when
		// a toolbar theme exists, with normalColor passed as that lookup's second argument. For
		// example, color -1 with no toolbar theme leaves both colors at their current values.
		accentColor = normalColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}

		// Play, pause, previous, next and the title and time texts take normalColor; shuffle and
		// repeat take accentColor. updateShuffleIndicator and updateRepeatIndicator later replace
		// these tints per mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(normalColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(normalColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(normalColor);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is
		// no longer bound.
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void playTrack(int position)
	{
		// The chosen index is stored in the activity's playlist before that playlist goes to the
		// service. The service therefore gets the selection both in the playlist and in the
		// TRACK_INDEX extra.
		if (playlist != null)
		{
			// Set playlist item
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		// Nothing is sent when the adapter has no item at that position or the service is not
		// bound yet; only the playlist index changes then.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// With startIndex 0 and autoPlay false, the explicit play intent chooses the track,
			// not a stored start index.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next updateControls look it up again and
			// copy the service's track title into it, because updateControls sets the title only
			// while this reference is null.
			trackTitleView = null;

			// A play before the connection exists binds with the same intent, and
			// onServiceConnected then refreshes the controls. Once bound, the controls refresh at
			// once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Builds the text for one item. For example, title Song, artist Band and year 1999 give Song
	 * (Band, 1999). Without a title, the URL is used, and a non-empty result is formatted
	 * with listening_to; otherwise it is empty.
	 */
	private String describeItem(AudioItem item)
	{
		String text;
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only non-empty parts go inside the brackets, joined by comma and space. For
				// example, no artist with album Live and year 2001 gives Song (Live, 2001); a year
				// alone gives Song (2001).
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}

				// Items that show their URL get it appended after a space, so Song (Band) is
				// followed by the item's url.
				if (item.showsUrl())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.url;
				}
			}
			else
			{
				// With no title, the URL alone is used and showsUrl is not consulted; with neither
				// a title nor a URL, the result is empty.
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					text = item.url;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}

		// An empty text stays empty, so callers can detect it and substitute the default share
		// text.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is pinned to the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Its reference lets
		// showRefreshAction expand it later, and a request deferred through startProgressWhenReady
		// is replayed now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			// Clearing the reference makes showRefreshAction and hideRefreshAction touch only the
			// flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater to the base class variant with false as the third argument, instead
		// of making the plain super call.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu mode;
		RepeatMode repeatMode;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			mode = item.getSubMenu();
			if (mode != null)
			{
				// The radio states follow the saved preferences rather than the playlist fields,
				// so the check marks match the indicators. Any mode other than SEQUENTIAL checks
				// the on item.
				item = mode.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			mode = item.getSubMenu();
			if (mode != null)
			{
				repeatMode = loadRepeatMode();

				int levelId;
				// Unknown modes fall back to checking the off item.
				switch (repeatMode)
				{
					case OFF:
						levelId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						levelId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						levelId = R.id.repeat_mode_all;
						break;
					default:
						levelId = R.id.repeat_mode_off;
						break;
				}
				item = mode.findItem(levelId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// Stop goes to the service as a started intent with its stop action; nothing happens
			// before the service is bound.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// handled stays false for the shuffle items, so after the mode changes, the final
			// return still passes the item to super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat changes are applied only when a playlist exists; otherwise the item goes to
			// the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio265933.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the scroll position and playback fields first, so refreshList can scroll back
			// once the expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// The share text comes from, in order: the service's now-playing title (unless it is
			// the no_track placeholder), plus the URL when the current item shows it; the
			// description of the playlist's current item; the default station text. For example,
			// nothing playing and a current index of -1 leave the text empty, so the default is
			// used.
			case R.id.share:
				String url = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingTitle = audioService.getTrackTitle();
					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
					{
						url = getString(R.string.listening_to, nowPlayingTitle);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null)
					{
						if (trackItem.showsUrl())
						{
							if (url.length() > 0)
							{
								url += " ";
							}
							url += trackItem.url;
						}
					}
				}
				else if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						AudioItem nextItem = playlist.getCurrentItem();
						url = describeItem(nextItem);
					}
				}

				if (url.length() == 0)
				{
					url = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, this.stationIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

				startActivity(sendIntent);
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Saving on every pause keeps the scroll position current for refreshList and for a later
		// restart.
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// getString returns OFF's name when the key is missing, so repeatMode is null only when
		// settings is null; only then does the fallback chain through the playlist, the service
		// and OFF run. A stored name that matches no RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		RepeatMode repeatMode = null;

		if (settings != null)
		{
			String repeatModeName = settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Same scheme as loadRepeatMode: a missing key yields SEQUENTIAL, the fallbacks run only
		// for null settings, and an unknown stored name makes valueOf throw.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		ShuffleMode shuffleMode = null;

		if (settings != null)
		{
			String shuffleModeName = settings.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Every switch to SHUFFLE reshuffles the activity's playlist; a switch to SEQUENTIAL only
		// changes the mode field here.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		// The service's playlist gets the same mode. It is reshuffled only when it does not have
		// the same tracks as the activity's playlist, or when the activity has no playlist.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit writes the preference synchronously on the calling thread and returns only after
		// it is stored.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (settings != null)
		{
			editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Menu selections pass a null message and show no toast; the indicator buttons pass the
		// new state's text.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// The mode is set on the service, the activity playlist, the indicator and the
		// preferences, each independently, so any of the first two may be absent.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (settings != null)
		{
			editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				// Off shows the plain shuffle icon tinted with the accent color; on keeps the
				// current drawable and tints it with normalColor.
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				// OFF and ALL_TRACKS use the repeat icon and ONE_TRACK uses the repeat-one icon.
				// OFF is tinted with accentColor, and the active modes with normalColor.
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateIndicators()
	{
		// Reads both modes from the preferences, so the indicators match the persisted state after
		// a playlist swap or a reconnect.
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the playlist get an empty menu. The menu item id is the position,
		// which onContextItemSelected reads back as the track index.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setting a ringtone is offered only on devices with a phone radio, as decided by
			// hasTelephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		Intent sendIntent;
		Intent intent;
		boolean handled = false;
		// The item id is the track position set by onCreateItemContextMenu; -1 skips all group
		// handling.
		int trackIndex = item.getItemId();

		if (trackIndex != -1)
		{
			AudioItem currentItem;
			String title;
			switch (item.getGroupId())
			{
				// Write-settings access is needed before the storage permission step. Without it,
				// requestWriteSettings opens the system screen, and onActivityResult continues
				// with requestStoragePermission once access is granted. handled is true even when
				// the feature is off, so super never sees these groups.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_METHOD_RINGTONE, trackIndex);
						}
						else
						{
							requestWriteSettings(REQUEST_METHOD_RINGTONE, trackIndex);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_METHOD_NOTIFICATION, trackIndex);
						}
						else
						{
							requestWriteSettings(REQUEST_METHOD_NOTIFICATION, trackIndex);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_METHOD_ALARM, trackIndex);
						}
						else
						{
							requestWriteSettings(REQUEST_METHOD_ALARM, trackIndex);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						// The share text comes from describeItem, with the default station text
						// when that result is empty.
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								title = describeItem(audioItem);
								if (title.length() == 0)
								{
									title = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, stationIndex));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
							}
							else
							{
								Toast.makeText(Audio265933.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								sendIntent = null;
							}
						}
						else
						{
							Toast.makeText(Audio265933.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							currentItem.source.isLive();

							// The item is stored before showDialog, because onPrepareDialog for
							// the progress dialog reads pendingTrackItem to start the lookup.
							pendingTrackItem = currentItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						currentItem = playlist.getItem(trackIndex);
						// Live sources and items that are not downloadable are skipped. A bound
						// cache service is called directly; otherwise the download goes to
						// AudioCacheService as an intent, whose AUTOPLAY extra (true here) matches
						// the third argument of the direct call.
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(currentItem.url, false, true);
							}
							else
							{
								intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", currentItem.url);
								intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				// Same as download-and-play, but with autoplay false.
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						currentItem = playlist.getItem(trackIndex);
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(currentItem.url, false, false);
							}
							else
							{
								intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", currentItem.url);
								intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; there is no intent path for it.
					if (playlist != null && cacheService != null)
					{
						currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							cacheService.cancelDownload(currentItem.url);
						}
					}
					handled = true;
					break;
				// Both play groups restart through playTrack, which hands the whole playlist to
				// the service and plays the chosen index.
				case CONTEXT_MENU_GROUP_PLAY_FROM_START:
				{
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;
				case CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING:
				{
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;
				// Pause and stop act only while the service plays this playlist and the position
				// is valid. The intent carries no index, so the service pauses or stops its
				// current track, which is not necessarily the long-pressed one.
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				// When the service plays this playlist, it seeks to 0 and the cached position for
				// the row's URL is reset too. Otherwise only the cached position is reset, which
				// needs a bound cache service. The list is redrawn only when one of these ran.
				case CONTEXT_MENU_GROUP_REWIND_TO_BEGINNING:
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setPosition(playlist.getUrl(trackIndex), 0);
							}
							updated = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUrl(trackIndex), 0);
							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// through a DELETE intent to AudioCacheService.
				case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
					if (playlist != null)
					{
						currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(currentItem.url);
							}
							else
							{
								intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", currentItem.url);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}

		// Only unknown groups, or an item id of -1, reach the base class.
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and its playlist is the same playlist as the
		// activity's. Receivers and transport buttons use this to ignore a service that is busy
		// with another list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no write-settings grant to check, so access counts as given.
		return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only tablet, returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isCachedFileAvailable(String url)
	{
		// Needs a bound cache service and a non-empty URL. The check is whether a file exists at
		// the service's path for that URL.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by its which argument; back or an
		// outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestStoragePermission(int requestCode, int actionType)
	{
		// Recorded before the grant check, so the rationale dialog and onRequestPermissionsResult
		// can continue with the same slot and track.
		pendingRequestCode = requestCode;
		pendingActionType = actionType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a confirm dialog comes first. OK requests the
			// permission with the stored code, and cancel or dismissal clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio265933.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingActionType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingActionType = -1;
					}
				});
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult with this request code.
				ActivityCompat.requestPermissions(Audio265933.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// If the permission is already granted, the sound is set at once and the pending state
			// is cleared. Codes other than 1 to 3 only clear it.
			switch (requestCode)
			{
				case REQUEST_METHOD_RINGTONE:
					setAsSound(actionType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_METHOD_NOTIFICATION:
					setAsSound(actionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_METHOD_ALARM:
					setAsSound(actionType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingActionType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_METHOD_RINGTONE:
				// The position comes from pendingActionType, because the permission callback
				// returns only the request code. An empty grantResults, as when the request is
				// interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingActionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_METHOD_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_METHOD_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingActionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Every result clears the pending state, including codes passed on to the base class.
		pendingRequestCode = -1;
		pendingActionType = -1;
	}

	private void requestWriteSettings(final int requestCode, final int actionType)
	{
		pendingRequestCode = requestCode;
		pendingActionType = actionType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener()
		                  {
			                  @Override
			                  public void onClick(final DialogInterface dialog, final int whichButton)
			                  {
				                  switch (whichButton)
				                  {
					                  case DialogInterface.BUTTON_POSITIVE:
						                  // Opens the system page that grants write-settings
						                  // access to this package; the result returns with
						                  // REQUEST_SYSTEM_SETTING_PERMISSION.
						                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
						                  startActivityForResult(intent, REQUEST_SYSTEM_SETTING_PERMISSION);
						                  break;
					                  case DialogInterface.BUTTON_NEGATIVE:
					                  default:
						                  pendingRequestCode = -1;
						                  pendingActionType = -1;
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener()
		                  {
			                  @Override
			                  public void onCancel(DialogInterface dialog)
			                  {
				                  pendingRequestCode = -1;
				                  pendingActionType = -1;
			                  }
		                  });
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if (requestCode == REQUEST_SYSTEM_SETTING_PERMISSION)
		{
			// The result code is ignored and access is checked again. The flow continues to the
			// storage permission step only when access is granted and both pending values are set.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingActionType != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingActionType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingActionType = -1;
			}
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater li = LayoutInflater.from(this);

				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog with OK or cancel clears showingTrackInfo, so
								// a later recreation does not restore the dialog's state.
								showingTrackInfo = false;
							}
						}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS:
				// Indeterminate, because the lookup reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup and removes the managed dialog, so the next
						// showDialog runs onCreateDialog and onPrepareDialog again and starts a
						// fresh lookup. With no task running, this listener does nothing.
						if (metadataFetchTask != null)
						{
							metadataFetchTask.cancel(true);
							metadataFetchTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog. onSaveInstanceState saves them and onCreate restores
	 * them, so a recreated dialog shows the same text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null only between the context action and the
	 * end of the lookup.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask metadataFetchTask;
	boolean showingTrackInfo;
	/**
	 * URL of the last live stream whose lookup gave no metadata. isNewHtml treats it as already
	 * tried, so the next request for that URL shows the dialog without a lookup.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * Null counts as not new, and so does the last URL that failed.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog. The info dialog is therefore refilled from the fields each
		// time, and the progress dialog starts a new lookup each time.
		super.onPrepareDialog(id, dialog);

		TextView tv;
		View view;
		if (id == DIALOG_TRACK_INFO)
		{

			// Nothing is filled when the dialog is not marked as showing or its view is missing.
			if (showingTrackInfo && trackInfoView != null)
			{
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty title shows the track_has_no_title text instead of leaving the
					// field blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist here; album, year, stream status and description
				// below) shows its heading, divider and text when its value is non-empty, and
				// hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out; before
						// layout, the content has no height to scroll into.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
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
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// There are three lookup paths. A live source with a URL that has not failed yet uses
			// MetadataTask; a live source whose URL failed before shows its own data at once;
			// other items read tags through AssetTrackInfoTask or RemoteTrackInfoTask.
			if (pendingTrackItem != null)
			{
				if (pendingTrackItem.source.isLive())
				{
					if (isNewHtml(pendingTrackItem.url))
					{
						final AudioItem item = pendingTrackItem;
						pendingTrackItem = item;
						TaskCallback<TrackInfo2> listener2 = new TaskCallback<TrackInfo2>()
						{
							// On any error the dialog still opens, with the item's own title and
							// description and empty artist, album, year and stream fields. The
							// switch is posted to the handler, so the dialog calls run on the
							// handler's thread.
							public void onError(String message)
							{
								metadataFetchTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);

											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

							@Override
							public void onTaskComplete(TrackInfo2 metadata)
							{
								// showTrackInfo clears the task and the pending item and posts the
								// dialog switch itself.
								showTrackInfo(item, metadata);
							}
						};

						// Stored before execute, so the progress dialog's cancel listener and
						// onDestroy can cancel it.
						MetadataTask task = new MetadataTask(listener2);
						metadataFetchTask = task;
						task.execute(item.url);
					}
					else
					{
						// A URL that failed before is not fetched again. The dialog opens with the
						// empty metadata marker, which showTrackInfo treats as having no stream
						// data.
						showTrackInfo(pendingTrackItem, TrackInfo2.empty());
					}
				}
				else
				{
					final AudioItem theItem = pendingTrackItem;
					pendingTrackItem = theItem;

					TaskCallback<AudioItem> listener = new TaskCallback<AudioItem>()
					{
						public void onError(String message)
						{
							metadataFetchTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										trackInfoTitle = theItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = theItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						@Override
						public void onTaskComplete(AudioItem metadata)
						{
							metadataFetchTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								final AudioItem theMetadata = metadata;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										String trackTitle;
										String artist = "";
										String album = "";
										String year = "";
										// A null result keeps the item's title, and a blank title
										// in the result also falls back to it. Artist, album and
										// year are copied as they are, nulls included.
										if (theMetadata == null)
										{
											trackTitle = theItem.title;
										}
										else
										{
											trackTitle = theMetadata.title;
											if (trackTitle == null || trackTitle.length() == 0)
											{
												trackTitle = theItem.title;
											}

											artist = theMetadata.artist;
											album = theMetadata.album;
											year = theMetadata.year;
										}

										trackInfoTitle = trackTitle;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = theItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Asset items are opened from the APK assets, with the playlist folder
					// prefixed when it is set. For example, folder sounds and url bell.mp3 open
					// sounds/bell.mp3; an empty folder opens bell.mp3.
					if (theItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						metadataFetchTask = task;
						try
						{
							String fileName = theItem.url;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}

							task.execute(getAssets().openFd(fileName));
						}
						catch (IOException ioe)
						{
							// If the asset is missing, openFd throws before the task runs, so the
							// fallback dialog is posted directly.
							ioe.printStackTrace();
							metadataFetchTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										trackInfoTitle = theItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = theItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						metadataFetchTask = task;
						task.execute(theItem.url);
					}
				}
			}
			else
			{
				// With no pending item, as after a lookup ended before a recreation, the progress
				// dialog is simply closed.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	void showTrackInfo(AudioItem item, final TrackInfo2 theMetadata)
	{
		// Cleared right away, so onSaveInstanceState no longer saves the item and the cancel
		// listener has nothing to cancel.
		metadataFetchTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			final AudioItem theItem = item;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// Compared by identity with the shared empty marker from TrackInfo2.empty().
					if (theMetadata != null && theMetadata != TrackInfo2.empty())
					{
						String lineSeparator = System.getProperty("line.separator");

						String songTitle = theMetadata.getSongTitle();
						if (songTitle.length() > 0)
						{
							// For example, item title Radio and song title News give Radio, a
							// blank line, then News; an empty song title leaves Radio alone.
							trackInfoTitle = theItem.title + lineSeparator + lineSeparator + songTitle;
						}
						else
						{
							trackInfoTitle = theItem.title;
						}

						// One line each, joined with the platform line separator: online or
						// offline status (online is any non-zero value), current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (theMetadata.online != 0 ? getString(R.string.metadata_status_online) :
						                      getString(R.string.metadata_status_offline)) +
						                     lineSeparator +
						                     getString(R.string.metadata_current_listeners,
						                               theMetadata.currentListeners,
						                               theMetadata.uniqueListeners) + lineSeparator +
						                     getString(R.string.metadata_peak_listeners, theMetadata.peakListeners) + lineSeparator +
						                     getString(R.string.metadata_max_listeners, theMetadata.maxListeners) + lineSeparator +
						                     getString(R.string.metadata_bitrate, theMetadata.bitrate);
					}
					else
					{
						trackInfoTitle = theItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = theItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live URL that yields no metadata is remembered, so the next info request
					// for it skips the lookup.
					if (isNewHtml(theItem.url) && (theMetadata == null || theMetadata == TrackInfo2.empty()))
					{
						lastBadHtml = theItem.url;
					}
				}
			});
		}
	}

	private void expandPlaylist()
	{
		// The expansion runs in Audio265933_PlaylistManager, and its result arrives as
		// PLAYLIST_EXPANDED or ERROR on PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265933_PlaylistManager.class);

		// A builder with the same path, modes and class name as the resource-built playlist in
		// onCreate becomes the manager's current playlist before the intent is sent.
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.path = "Audio265933/playlist_748421_540217_265933";
		builder.expandMode = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = this.getClass().getName();

		Audio265933_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four resource array ids name the source data. The filename and SAVE_AFTER_EXPANDING
		// point at the same JSON file that loadPlaylist and savePlaylist use.
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265933_track_files);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265933_track_titles);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265933_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265933_track_types);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265933_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Starts the refresh spinner, or defers it when the menu does not exist yet.
		showRefreshAction();
	}

	private void refreshList()
	{
		boolean startPlaying;
		if (recyclerView != null)
		{
			// The adapter is created once; later calls only hand it the new playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265933));
			}
			else
			{
				// Reset the list
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the last position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// listIndex is written by savePlaybackState and is 0 when it was never saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Runs only when needsRefreshFlag is set and the service is bound. Playback restarts
			// at track 0 while the service is preparing, or when it is paused on another playlist.
			// For example, a service paused on a different list gives true; one paused on this
			// list gives false.
			if (needsRefreshFlag && playlist != null && audioService != null)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				startPlaying = audioService.isPreparing() || (audioService.isPaused() && !playingThisPlaylist);

				if (startPlaying)
				{
					playTrack(0);
				}
				needsRefreshFlag = false;
			}
		}
	}

	// Carries the current track position over to a newly loaded playlist and hands it to the service.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Called before the playlists are compared.
				Playlist.prepare();

				// When the service already holds the activity's current playlist, the index is not
				// transferred. When the service holds a list that is not the same playlist as the
				// new one, the method returns and the service keeps its own playlist.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is used when it points at the item the service is
					// playing. Otherwise the playing item is searched for in the new list, first
					// as an item and then by URL. For example, a service index of 3 that points at
					// another item, with the playing item found at 5 in the new list, gives 5.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							position = newPlaylist.indexOf(currentItem);
							if (position == -1)
							{
								position = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							position = -1;
						}
					}

					// An invalid position or -1 leaves the new playlist's own index unchanged.
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The new list takes over the service's playback state, so its rows show whether
				// it is playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist, which then receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping makes the time text visible again, in case the last tick hid it.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen shows only its own
			// playback.
			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
					// The state extra is parsed with valueOf, so a missing or unknown name throws.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
					switch (playbackState)
					{
						// Paused shows the play button and makes the elapsed time blink. Playing
						// refreshes the controls, which also restarts the progress updater.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Preparing shows the new title, the pause button and a zero position
						// before the duration is known.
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
							setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop clears the seekBar reference, so it is looked up again here.
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();

							// The title is cleared unless it already shows the no_track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Redraws the rows so each one's playback state follows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position extra is used directly as seek bar progress, in the same
						// units as the duration passed to setMax in updateControls.
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");

					// An empty text shows the no_track placeholder. A text that arrives while the
					// service is stopped is blanked, unless the title already shows the
					// placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					         statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			boolean playingThisPlaylist;

			String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous activity list. A service without a playlist counts as playing this one.
				playingThisPlaylist = audioService != null &&
				                      (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The saved modes override whatever the loaded playlist carried.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				Playlist updatedPlaylist = Audio265933_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					updateIndicators();

					// Writes the loaded list back through the manager.
					savePlaylist();
					if (playingThisPlaylist)
					{
						// A service that was on the previous version of this list, or on no list,
						// receives the new instance.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					// Starts the time blinking when this list is paused.
					if (audioService != null && isPlayingPlaylist() &&
					    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list was usable, so the list is expanded from the resources instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				playingThisPlaylist = audioService != null &&
				                      (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				Playlist updatedPlaylist = Audio265933_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					updateIndicators();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no playlist was delivered.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view shows the progress. When there is no menu
			// item yet, the flag makes onCreateOptionsMenu do it later.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Always cleared, so the next onCreateOptionsMenu does not replay a pending request.
		startProgressWhenReady = false;
	}

	/** Before the track info dialog is filled: no refresh spinner is left running. */
	void updatePlaylistTrackInfoFromCast()
	{
		hideRefreshAction();
	}

	/** After the track info fields are set: the list is redrawn with the latest state. */
	void startShoutcastMetadataMonitor()
	{
		refreshList();
	}

	/** The track info dialog opens scrolled to the top, as the inline lookups leave it. */
	void setResourceOverrides()
	{
		trackInfoScrollY = 0;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only while a lookup is running; onCreate treats its presence like an open dialog.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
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
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Non-expandable lists were built from resources in onCreate and need nothing here. An
		// EXPANDED status triggers another expansion, SAVED triggers a load with a one-day max
		// age, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio265933_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read before binding; the START intent below still carries player type 0.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Skipped while a bind is pending or active; onStop clears both flags after unbinding.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired across start and stop cycles.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service has not connected yet, this disables the seek bar; onServiceConnected
		// refreshes the controls again.
		updateControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio265933_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Also releases a pending bind, and resets both flags so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drops the cached views. A null trackTitleView makes the next updateControls set the
		// title from the service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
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

	private String getSoundTypeName(int type)
	{
		String name;

		// Only the three RingtoneManager types have names, and any other type throws. setAsSound
		// receives only those three from its callers.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(com.mivorio.dev540217.app748421.R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(com.mivorio.dev540217.app748421.R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(com.mivorio.dev540217.app748421.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private void setAsSound(int position, int type)
	{
		AudioItem item = null;

		// External storage must be mounted before anything else is checked.
		boolean canSetExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (canSetExternal)
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					// A live stream cannot become a sound, and a ringtone also needs telephony.
					// Each refusal shows a toast, and the live-stream one includes the sound
					// type's name.
					if (item.source.isLive())
					{
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						               Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist folder and the type;
						// the broadcasts it sends are handled by SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
					               R.string.error_could_not_get_selected_item,
					               Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			               Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText mirrors the shown title. It is saved in the instance state, and the receivers
		// compare it with no_track.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			Intent intent;
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				// Play hands the activity's playlist to the service and plays its current index,
				// or index 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service. Otherwise
				// only the activity's selection moves and the rows are redrawn.
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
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
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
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
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
				// naming the new state.
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a tap while
				// repeating one track starts repeating all tracks.
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.action.SAVE", null, this, Audio265933_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265933_playlist.json");

		// The list goes to the manager through its static current-playlist slot, set before the
		// SAVE intent, which carries only the filename.
		Audio265933_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void loadPlaylist(long maxCacheAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265933.PlaylistManager.action.LOAD", null, this, Audio265933_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265933_playlist.json");
		// The max age is in milliseconds, as passed by the callers: 86400000 (one day) or 0.
		intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);

		startService(intent);
	}

	private void updatePlayPauseButtons(boolean animating)
	{
		// Pause is shown only when the argument is true and the service plays this playlist; every
		// other case shows play.
		boolean playing = animating && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateControls()
	{
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The seek bar is enabled only while the service plays this playlist.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The duration becomes the seek bar maximum, so progress values are positions
					// in the same units.
					seekBar.setMax(audioService.getDuration());

					// The title is copied from the service only when the view reference was
					// cleared, as playTrack and onStop do.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					// -1 from getPosition or getDuration shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();
					if (position != -1)
					{
						setTotalTime(TimeFormatter.format(position));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop only while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this list; the
						// elapsed time text follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// Passing isPlaying here shows pause only while playback is actually running.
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
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Reschedules itself every 1000 ms while the service is playing. The loop ends
					// when playback stops or when onStop clears seekBar.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row; -1, for an empty list or one with no fully
			// visible row, becomes 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			position = (position != -1) ? position : 0;

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (sharedPreferences != null)
			{
				editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The playback state name and the current index are stored alongside the
						// scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void blink()
	{
		if (currentTimeView != null)
		{
			// Alternates on each tick: the text is visible when blinkOn was true and invisible
			// otherwise, and then the flag flips.
			if (blinkOn)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkOn = !blinkOn;
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands over the service through its serviceReference.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			updateControls();

			// A paused service makes the elapsed time blink right away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes the activity's. A service on
				// the same playlist lends its instance to the activity and the adapter, so both
				// work on one list. A different playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh requested before the bind now plays track 0.
				if (needsRefreshFlag)
				{
					playTrack(0);
					needsRefreshFlag = false;
				}
			}

			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// Selects the cache file used for this activity's tracks.
			cacheService.switchCache("Audio265933_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Calls blink on each tick after startBlinking starts it.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			blink();
		}
	});

	/**
	 * Bound to the looper of the thread that creates the activity, the main thread, so runnables
	 * posted by the lookup callbacks run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback, in the
	 * background. The Boolean result tells onPostExecute whether the rows need redrawing.
	 */
	final class MetadataLoadTask extends AsyncTask<Object, Object, Object>
	{
		Audio265933 activity;

		@Override
		protected final Object doInBackground(final Object[] toConvert)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean autoDelete = CacheSettings.isDownloadCheckEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				boolean playingCurrentPlaylist;
				AudioItem currentItem;
				if (activity.audioService != null)
				{
					playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, isSameTrack compares against an empty
					// item, so the per-track state updates below run only for this list.
					currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does for
					// metadataTask.
					for (int i = 0; i < size && ! isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isSameTrack = item.isSameTrack(currentItem);

							if (activity.cacheService.contains(url))
							{
								CacheItem.CacheState status;
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded)
								{
									// A downloaded entry stays marked only when the check setting
									// is on and the file exists; in every other case its
									// downloaded flag is reset.
									boolean found = autoDelete && activity.isCachedFileAvailable(url);
									if (!found)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}

								status = cacheItem.state;
								// Queued entries start downloading when auto-download is on.
								// Entries marked playing or streaming that are not the service's
								// current track are set to STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
									(!playingCurrentPlaylist || !isSameTrack))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (playingCurrentPlaylist && isSameTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flags are reconciled.
					int size = activity.playlist.size();
					for (int i = 0; i < size && ! isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded)
								{
									boolean found = autoDelete && activity.isCachedFileAvailable(url);
									if (!found)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean updated = (Boolean)result;
			// The rows are redrawn only when an entry changed and the task was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
