/*
 * Drives a music-player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in play/pause buttons, a seek bar, time labels and a
 * title line. Playlists are either built directly from bundled resource arrays or loaded, expanded
 * and saved by Audio265955_PlaylistManager, which answers by broadcast; PlaylistManagerReceiver
 * then adopts the new playlist and syncServicePlaylist hands it to the service. onStart binds the
 * service and registers three receivers and onStop undoes both, so every callback that touches
 * audioService or the views has to tolerate null. Shuffle and repeat modes persist in a
 * shared-preferences file and are applied to both the local and the service playlist, and
 * long-pressing a track opens track info, share and set-as-sound actions.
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

import java.io.File;
import java.io.IOException;

public class Audio265955 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable asks it about
	 * the parent screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Background colour received in onToolbarSwatchReady and applied to the music-controls bar.
	 */
	private int toolbarColor;
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle; it is kept even when the title view is missing, saved
	 * across recreation, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private CacheLoadTask cacheTracker;
	private AudioService audioService;
	/**
	 * Set by playerConnection once the service is connected; onStop unbinds when either this flag
	 * or bindRequested is set and then clears both.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so that onStart does
	 * not bind a second time in between.
	 */
	private boolean bindRequested = false;
	/**
	 * When true, the next service connection or refreshTrackList starts playback at index 0 and
	 * then clears the flag; onCreate resets it to false.
	 */
	private boolean resumePending;
	/**
	 * These flags gate the context-menu entries built in onCreateItemContextMenu and are checked
	 * again when an entry is chosen in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Toggled by the blinkHelper runnable, so each run shows or hides the current-time label in
	 * turn.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it from task callbacks run on the thread
	 * that created the activity, where dialog calls are made.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * URL of the last live stream whose metadata fetch returned nothing; isNewErrorHtml compares
	 * against it so that the same stream is not fetched again. It is volatile because task
	 * callbacks write it, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource playlist must go through the playlist manager; restored from the
	 * bundle and recomputed in onCreate when the manager is idle.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Null until the options menu exists, or when the refresh item was removed;
	 * startRefreshSpinner then records the request in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * the spinner once the refresh item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * View inflated for the track-info dialog; onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Receives the bound AudioService, pushes the local playlist into it when the service is new,
	 * and adopts the service's playlist when both describe the same list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder must be a ServiceBinder whose serviceReference holds the service object,
			// which is only possible when the service runs in this process.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// updateSeekBar reads audioService, so the reference has to be assigned before this
			// call.
			updateSeekBar();

			// possibly update blink state
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
					blinkHelper.start();
			}

			// did we just start the service?
			if (playlist != null && audioService != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();
				// A null or empty service playlist means the service has just started, so it takes
				// this screen's playlist and its first track without starting playback.
				if (playerPlaylist == null || playerPlaylist.size() == 0)
				{
					// service was just created, update it with our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(playerPlaylist))
				{
					// this is the same playlist
					// we should use the service's playlist so we pick up its playlist mode and current track
					playlist = playerPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// update the playlist
					@SuppressWarnings({"unchecked"}) PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(playerPlaylist);
				}

				// A resume request that arrived before the connection is carried out here,
				// starting from index 0.
				if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}

			// Update the icon state
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared: audioService keeps its old reference, and bindRequested
			// stays set, so onStart does not bind again while onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * Each run flips currentTimeView between visible and hidden. It is started while playback is
	 * paused and stopped, with the label forced visible, on the preparing, playing and stopped
	 * states.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and the time label, then posts itself again one
	 * second later for as long as the service is playing. The loop also ends once onStop has
	 * cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none; the label then reads 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Passed to ShareTextHelper.getDefaultText when a track gives no share text of its own.
	 */
	int fallbackColor = -1;
	/**
	 * Request type and track index of a set-as-sound action that is waiting for a permission; -1
	 * means none is waiting. They carry the request across the rationale dialog, the system prompt
	 * and the settings screen, and every outcome resets them.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Builds the share text for a track. With a title it is "title (album, artist, year)", listing
	 * only the non-empty fields in that order, followed by the URL when showsUrl is true; without
	 * a title it is the URL alone. For example, title "Song", no album, artist "A" and year "1999"
	 * give "Song (A, 1999)". The result is wrapped in the listening_to string, and a track with
	 * neither a title nor a URL yields "".
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				description = item.title;
				// Append metadata
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean validAlbum = (album != null && album.length() > 0);
				boolean validArtist = (artist != null && artist.length() > 0);
				boolean validYear = (year != null && year.length() > 0);
				if (validAlbum || validArtist || validYear)
				{
					description += " (";
					if (validAlbum)
					{
						description += album;
						if (validArtist)
						{
							description += ", " + artist;
						}
						if (validYear)
						{
							description += ", " + year;
						}
					}
					else if (validArtist)
					{
						description += artist;
						if (validYear)
						{
							description += ", " + year;
						}
					}
					else if (validYear)
					{
						description += year;
					}
					description += ")";
				}
				// The URL is appended after a space only when the item asks for it; the
				// description is never empty at this point because the title is present.
				if (item.showsUrl())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.url;
				}
			}
			else
			{
				// A track without a title ignores its album, artist and year, and only its URL is
				// used.
				if (item.url != null && item.url.length() > 0)
				{
					description = item.url;
				}
			}
		}
		// A non-empty result goes through the listening_to format string; an empty one stays empty.
		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}
	/**
	 * Stores the pending request and then either acts at once when storage write access is already
	 * granted, shows a rationale dialog, or asks the system directly. The system answer arrives in
	 * onRequestPermissionsResult, with the request type used as the request code.
	 */
	private void requestStoragePermission(final int requestType, final int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial the user first sees why the permission is needed; only OK
			// goes on to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				Audio265955.this.showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener(){
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from the stored field, so it equals
								// requestType unless another request has replaced it while the
								// dialog was open.
								ActivityCompat.requestPermissions(Audio265955.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener(){
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// Permission is already held, so the request type maps straight to the RingtoneManager
			// type and the pending request is cleared afterwards.
			switch (requestType)
			{
			case RINGTONE_PERMISSION:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_PERMISSION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_PERMISSION:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is younger than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles. Callers pass one day (1000 × 60 × 60 × 24 =
	 * 86,400,000 ms) or 0.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent msgIntent = new Intent("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.action.LOAD", null, Audio265955.this, Audio265955_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265955_playlist.json");
		msgIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msgIntent);
	}
	/**
	 * Lower-cases "Audio" and appends "_event", returning "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Text for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
	 * them, and they are saved and restored across recreation; a null or empty field hides its
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	final static int TRACK_INFO_DIALOG = 2;
	private final static int METADATA_TASK_DIALOG = 3;
	/**
	 * Background task that is fetching metadata; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched; it is saved as "GettingTrackInfo", so a recreated
	 * activity restores the track-info state and can fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True from the moment the info dialog is shown until OK or cancel; it is saved so that
	 * recreation keeps the dialog's state.
	 */
	boolean showingTrackInfo;
	/**
	 * The values 1 to 3 serve both as permission request codes and as the context-menu group ids
	 * that onCreateItemContextMenu adds, so one switch in onContextItemSelected covers both uses.
	 */
	private final static int RINGTONE_PERMISSION = 1;
	private final static int NOTIFICATION_PERMISSION = 2;
	private final static int ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private final static int WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Called from the metadata task callbacks. It drops the task references and posts the dialog
	 * work to handler, which replaces the progress dialog with the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(METADATA_TASK_DIALOG);

					// Without stream data the dialog shows only the item title, and the stream
					// section stays empty so it is hidden.
					if (trackInfo == null || trackInfo == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// The stream's song title goes under the item title after a blank line,
						// for example "Radio X", a blank line, then "Song Name".
						String line_delimiter = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + line_delimiter + line_delimiter + trackInfo.getSongTitle();
						else
							trackInfoTitle = item.title;

						// The stream section lists online or offline, then current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast =
							((trackInfo.online != 0) ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline))
							+ line_delimiter
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
							+ line_delimiter
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
							+ line_delimiter
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
							+ line_delimiter
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Artist, album and year are always blanked here, so those sections stay
					// hidden for every track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which copies the fields above into the
					// view.
					showDialog(TRACK_INFO_DIALOG);

					isNewErrorHtml(item.url);
				}
			});
		}
	}
	/**
	 * True only for a non-null URL that differs from the last stream whose metadata came back
	 * empty, so a null URL never starts a fetch.
	 */
	private boolean isNewErrorHtml(String contentUrl)
	{
		boolean bIsNewErrorHtml = (contentUrl != null && !contentUrl.equals(this.lastBadHtml));
		return bIsNewErrorHtml;
	}
	/** A track info dialog about to show opens at the top. */
	void refreshTrackInfoState()
	{
		trackInfoScrollY = 0;
	}
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant; the
	 * back key or a touch outside the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio265955.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is ignored: whether settings may be written is checked again directly.
		// When it may, the stored request moves on to the storage permission step; otherwise it is
		// dropped.
		if (requestCode == WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Reconciles cache entries with the playlist on a background thread and returns whether any
	 * entry changed; onPostExecute then redraws the list. It reads fields of the activity stored
	 * in its activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Audio265955 activity;
		@Override
		protected void onCancelled()
		{
		}
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean isModified;

			// Without a playlist or a bound cache service nothing is checked, and the result is
			// false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				isModified = false;
				// keepCachedFiles comes from the download-check setting and rapidCache from the
				// auto-download setting.
				boolean keepCachedFiles = CacheSettings.isDownloadCheckEnabled();
				boolean rapidCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison uses
					// AudioItem.empty(), so no track counts as the current one.
					AudioItem currentAudioItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int iTrack;
					int nTrackCount = activity.playlist.size();

					// The loop also stops early once the task has been cancelled.
					for (iTrack = 0; iTrack < nTrackCount && !isCancelled(); iTrack++)
					{
						AudioItem item = activity.playlist.getItem(iTrack);
						if (item != null)
						{
							String sPlaylistTrackAddress = item.url;
							boolean sameTrack = item.isSameTrack(currentAudioItem);
							if (activity.cacheService.contains(sPlaylistTrackAddress))
							{
								CacheItem cacheItem = activity.cacheService.getItem(sPlaylistTrackAddress);

								// Need to delete this cache entry?
								if (cacheItem.downloaded)
								{
									// A downloaded entry keeps its flag only when the download
									// check is enabled and its file exists at the cache path; in
									// every other case, including a disabled check, it is marked
									// not downloaded.
									boolean bExists = false;
									if (keepCachedFiles && activity.cacheService != null &&
										sPlaylistTrackAddress != null && sPlaylistTrackAddress.length() > 0)
									{
										File cacheFile = new File(activity.cacheService.getFilePath(sPlaylistTrackAddress));
										if (cacheFile.exists())
										{
											bExists = true;
										}
									}

									if (!bExists)
									{
										activity.cacheService.setDownloaded(sPlaylistTrackAddress, false);
										isModified = true;
									}
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;
								// With auto-download on, queued entries start downloading, except
								// for live or non-downloadable tracks.
								if (rapidCache && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING
									|| cacheItemState == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !sameTrack))
								{
									activity.cacheService.setStatus(sPlaylistTrackAddress, CacheItem.CacheState.STOPPED);
									isModified = true;
								}
							}

							// Check if this track is playing or has it's cache entry left in playing state
							if (samePlaylist && sameTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(sPlaylistTrackAddress, CacheItem.CacheState.STREAMING);
										isModified = true;
									}
									else
									{
										activity.cacheService.setStatus(sPlaylistTrackAddress, CacheItem.CacheState.PLAYING);
										isModified = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(sPlaylistTrackAddress, CacheItem.CacheState.PAUSED);
									isModified = true;
								}
							}
						}
					}
				}
				else
				{
					int iTrack;
					int nTrackCount = activity.playlist.size();
					for (iTrack = 0; iTrack < nTrackCount && !isCancelled(); iTrack++)
					{
						AudioItem item = activity.playlist.getItem(iTrack);
						if (item != null)
						{
							String sPlaylistTrackAddress = item.url;
							if (activity.cacheService.contains(sPlaylistTrackAddress))
							{
								CacheItem cacheItem = activity.cacheService.getItem(sPlaylistTrackAddress);

								// Need to delete this cache entry?
								if (cacheItem.downloaded)
								{
									boolean bExists = false;
									if (keepCachedFiles && activity.cacheService != null &&
										sPlaylistTrackAddress != null && sPlaylistTrackAddress.length() > 0)
									{
										File cacheFile = new File(activity.cacheService.getFilePath(sPlaylistTrackAddress));
										if (cacheFile.exists())
										{
											bExists = true;
										}
									}

									if (!bExists)
									{
										activity.cacheService.setDownloaded(sPlaylistTrackAddress, false);
										isModified = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				isModified = false;
			}
			return new Boolean(isModified);
		}
		@Override
		protected final void onPostExecute(Object isModified)
		{
			// The list is redrawn only when an entry changed and the task was not cancelled.
			if (!isCancelled() && ((Boolean)isModified).booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, but only while this screen's playlist is
	 * the one the service holds; broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistCurrent())
			{
				if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action))
				{
					String sPlaybackState = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant, because Enum.valueOf
					// throws for any other string, including null.
					switch (AudioService.PlaybackState.valueOf(sPlaybackState))
					{
						// A new track is loading: the title comes from the service, the pause
						// button shows, blinking stops and the time resets to 0:00.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTrackTitle());
							updatePlayPauseVisibility(true);
							if (blinkHelper != null && currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							if (blinkHelper != null && currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Pausing shows the play button and makes the current time blink.
						case Paused:
							updatePlayPauseVisibility(false);
							if (blinkHelper != null)
								blinkHelper.start();
							break;

						case Stopped:
							// onStop clears seekBar, so it is looked up again before the progress
							// is reset.
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseVisibility(false);
							if (blinkHelper != null && currentTimeView != null)
							{
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A real title is blanked when playback stops, while the no_track text
							// stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						default:
							break;
					}

					// Rows are redrawn after every state change so that each row shows the current
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int playerPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
						seekBar.setProgress(playerPosition);
						setCurrentTime(TimeFormatter.format(playerPosition));
					}
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. When the service has stopped and the
					// title is not already no_track, the new text is replaced by an empty title.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else
					{
						if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action))
				{
					// NOP
				}
				else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
				{
					// Error messages replace the title line; a missing message changes nothing.
					String error = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Hands a freshly loaded or expanded playlist to the service, carrying over its selection
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. When the service holds no playlist, it
		// receives the new one directly, with no index or state carried over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.prepare();
				// Don't sync same references
				if (!playerPlaylist.matches(playlist))
				{
					// Leave the service alone if it holds a different playlist
					if (!playerPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int iSelectedIndex = playerPlaylist.getCurrentIndex();

					// Make sure the playerPlaylist selected index matches up with
					// the track the player is playing
					if (iSelectedIndex == -1 || !AudioItem.isSameItem(playerPlaylist.getItem(iSelectedIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							int index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOf(item.url);
							}
							iSelectedIndex = index;
						}
						else
						{
							iSelectedIndex = -1;
						}
					}

					// Now mark the new playlist at same position
					if (newPlaylist.isValidIndex(iSelectedIndex))
					{
						newPlaylist.setCurrentIndex(iSelectedIndex);
					}
				}

				// The playback state is copied so that the rows drawn from the new list show what
				// the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the playlist manager's answers. A loaded or expanded playlist replaces the local one
	 * and is synced to the service; a failed load triggers an expansion; an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// reset is true when a service is bound and it either has no playlist or holds the
				// same playlist as the old local one, and it is computed before the local playlist
				// is replaced. For example, a service playing another screen's playlist gives
				// false and keeps it.
				boolean reset = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio265955_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					// The stored shuffle and repeat modes override those saved with the loaded
					// playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved again through the manager; the expanded case
					// below relies on the SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();

					if (reset)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlaylistCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean reset = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio265955_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (reset)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager has no playlist to hand over.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// NOP
			}
			else if ("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String sPlaylistStatus = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
				if (sPlaylistStatus != null)
				{
					// The STATUS extra must name a PlaylistStatus constant for valueOf, and only
					// ERROR_EXPANDING leads to any action.
					PlaylistStatus eStatus = PlaylistStatus.valueOf(sPlaylistStatus);
					switch (eStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Both of its actions are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// NOP
			}
			else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action))
			{
				// NOP
			}
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind the previous one.
	 */
	private Toast toast = null;
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Audio265955.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode name under "PLAYLIST_MODE" (which getShuffleMode reads) and shows the
	 * message if there is one. Switching to SEQUENTIAL only changes the mode field; no reordering
	 * is done here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Need to update both playlist and service playlist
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
				// The service's list is shuffled only when it does not share the local list's
				// tracks, so a list shuffled a moment ago is not shuffled again.
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
				{
					// Re-shuffle
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	/**
	 * SHUFFLE only recolours the current drawable, while SEQUENTIAL also resets the drawable and
	 * uses the dimmer tint colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one drawable, and only OFF uses the tint colour instead of the
	 * primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * The service's repeat mode is set through its setter and the local playlist's field is set
	 * directly. The mode name is stored under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Need to update both playlist and service playlist
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control-bar buttons. Play, pause and stop go to the service as start intents,
	 * previous and next go to the service when it holds this playlist and otherwise move the local
	 * selection, and the two indicators cycle the modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				// Specify player type in intent
				if (audioService != null)
				{
					// Play always hands the local playlist to the service first, then starts at
					// the current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent msgIntent = new Intent(audioService.getPlayAction(), null, Audio265955.this, audioService.getClass());
					msgIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					msgIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
					startService(msgIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent msgIntent = new Intent(audioService.getPauseAction(), null, Audio265955.this, audioService.getClass());
					startService(msgIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio265955.this, audioService.getClass());
					startService(msgIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlaylistCurrent())
				{
					Intent msgIntent = new Intent(audioService.getPreviousAction(), null, Audio265955.this, audioService.getClass());
					startService(msgIntent);
				}
				else if (playlist != null)
				{
					// When the service plays another list, only the local selection moves and the
					// rows are redrawn; nothing plays.
					playlist.previous();
					@SuppressWarnings({"unchecked"}) RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio265955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistCurrent())
				{
					Intent msgIntent = new Intent(audioService.getNextAction(), null, Audio265955.this, audioService.getClass());
					startService(msgIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					@SuppressWarnings({"unchecked"}) RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio265955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
				// step with a toast.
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
			}
		}
	}

	@Override
	public final void onItemClick(int itemPosition)
	{
		// A negative position, which RecyclerView uses for a row without a position, is ignored.
		if (itemPosition >= 0)
		{
			playTrack(itemPosition);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's long-press menu. Each entry's item id is the row position and its group id
	 * selects the action: 6 track info, 1 ringtone (only on devices with telephony), 2
	 * notification, 3 alarm, 4 share. A null item gets a generic header and no info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemPosition))
			{
				AudioItem item = playlist.getItem(itemPosition);
				if (item != null)
				{
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony())
					contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio265955_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Reads the track position back from the item id and dispatches on the group id; an id of -1
	 * or an unknown group goes to the superclass. Groups 11 to 19 download with or without
	 * autoplay, cancel a download, play, pause, stop, rewind, or delete a cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		final int itemPosition = item.getItemId();
		if (itemPosition != -1)
		{
			switch (item.getGroupId())
			{
				case RINGTONE_PERMISSION:
					if (ringtoneEnabled)
					{
						// Writing system settings is checked first, and the storage permission
						// follows only once settings may be written.
						if (canWriteSettings())
							requestStoragePermission(RINGTONE_PERMISSION, itemPosition);
						else
							requestWriteSettingsPermission(RINGTONE_PERMISSION, itemPosition);
					}
					break;

				case NOTIFICATION_PERMISSION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(NOTIFICATION_PERMISSION, itemPosition);
						else
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION, itemPosition);
					}
					break;

				case ALARM_PERMISSION:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(ALARM_PERMISSION, itemPosition);
						else
							requestWriteSettingsPermission(ALARM_PERMISSION, itemPosition);
					}

					break;

				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemPosition);
							if (audioItem != null)
							{
								String description = describeTrack(audioItem);
								// A track without a title or URL is shared with the default share
								// text.
								if (description.length() == 0)
								{
									description =
										getString(R.string.listening_to, ShareTextHelper.getDefaultText(Audio265955.this, fallbackColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(Audio265955.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio265955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							audioItem.source.isLive();
							pendingTrackInfoItem = audioItem;
							// The progress dialog's onPrepareDialog starts the actual fetch for
							// pendingTrackInfoItem.
							showDialog(METADATA_TASK_DIALOG);
						}
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemPosition);
						// Only downloadable, non-live tracks are downloaded: through the bound
						// cache service when there is one, otherwise by a DOWNLOAD intent to
						// AudioCacheService.
						if (item2 != null && item2.isDownloadable() && !item2.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.url, false, true);
							}
							else
							{
								Intent msgIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
								msgIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
								startService(msgIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemPosition);
						if (item2 != null && item2.isDownloadable() && !item2.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.url, false, false);
							}
							else
							{
								Intent msgIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
								msgIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
								startService(msgIntent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem item2 = playlist.getItem(itemPosition);
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.url);
						}
					}
					break;

				case 14:
					playTrack(itemPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(itemPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					if (audioService != null && playlist != null)
					{
						// Pause, stop and rewind act only when the row is the service's current
						// track in the same playlist.
						boolean handledLocally =
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition));
						if (handledLocally)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent msgIntent = new Intent(audioService.getPauseAction(), null, Audio265955.this, audioService.getClass());
							startService(msgIntent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						boolean handledLocally =
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition));
						if (handledLocally)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio265955.this, audioService.getClass());
							startService(msgIntent);
						}
					}
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						boolean handledLocally =
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition));
						if (handledLocally)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// The current track seeks to 0 and its stored cache position is reset;
							// for any other track only the stored position is reset, and that
							// requires a bound cache service. The list is redrawn in either case.
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setPosition(playlist.getUrl(itemPosition), 0);
							}
							handledLocally = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUrl(itemPosition), 0);
							handledLocally = true;
						}

						if (handledLocally)
						{
							@SuppressWarnings({"unchecked"}) RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemPosition);
						if (item2 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(item2.url);
							}
							else
							{
								Intent msgIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
								startService(msgIntent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved state, and then either
	 * asks the manager to load an expandable playlist or builds a plain one from resources. While
	 * the manager is still busy, it only restores the refresh state and waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio265955_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id given in its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service connects.
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		resumePending = false;
		if (!Audio265955_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio265955_track_types, R.array.Audio265955_track_files);
			if (playlistExpandable)
			{
				// Load expanded playlist (if there is one)
				needRefreshAction = true;
				// A load normally accepts a saved playlist up to one day old; while track info is
				// showing or being restored, 0 is passed instead.
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 1000L * 60L * 60L * 24L : 0L;
				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// Start a new playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio265955/playlist_748421_540217_265955";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this,
					R.array.Audio265955_track_files,
					R.array.Audio265955_track_titles,
					R.array.Audio265955_track_descriptions,
					R.array.Audio265955_track_types);
				trackExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				refreshTrackList();
			}
		}
		else
		{
			// The playlist manager is still busy; re-check expandability on a fresh start
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio265955_track_types, R.array.Audio265955_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio265955_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// The volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(Audio265955.this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means the colours come from the toolbar theme until onToolbarSwatchReady supplies
		// real ones.
		applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG is built around trackInfoView, and both OK and cancel clear
	 * showingTrackInfo. The METADATA progress dialog cancels a running task when cancelled and
	 * removes itself so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(Audio265955.this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio265955.this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case METADATA_TASK_DIALOG:
				final ProgressDialog progressDialog = new ProgressDialog(Audio265955.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(METADATA_TASK_DIALOG);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the bar or removed according to shareVisible. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * A running metadata task is cancelled and the service reference dropped; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the list position before rebuilding. Share prefers the service's track title
	 * (ignoring no_track) plus its URL, then the local current item through describeTrack, then
	 * the default text. The shuffle items leave bHandled false, so the superclass also receives
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bHandled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				bHandled = true;
				break;

			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				bHandled = true;
				break;

			case R.id.share:
				String description = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.showsUrl())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += item2.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, ShareTextHelper.getDefaultText(Audio265955.this, fallbackColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				bHandled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio265955.this, audioService.getClass());
					startService(msgIntent);
				}
				bHandled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bHandled = true;
				}
				else
					bHandled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bHandled = true;
				}
				else
					bHandled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bHandled = true;
				}
				else
					bHandled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				bHandled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				bHandled = false;
				break;

			default:
				bHandled = false;
				break;

		}
		return (bHandled || super.onOptionsItemSelected(item));
	}

	private int displayRotation = -1;
	/**
	 * The visible list position is stored each time the screen loses focus.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, the title always shows (or track_has_no_title), while artist, album,
	 * year, stream and description each show only when non-empty. For the progress dialog it
	 * starts the metadata fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View subheading = trackInfoView.findViewById(R.id.artist_line);
				TextView bodyText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subheading != null) subheading.setVisibility(View.VISIBLE);
					if (bodyText != null)
					{
						bodyText.setText(trackInfoArtist);
						bodyText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (subheading != null) subheading.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				subheading = trackInfoView.findViewById(R.id.album_line);
				bodyText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subheading != null) subheading.setVisibility(View.VISIBLE);
					if (bodyText != null)
					{
						bodyText.setText(trackInfoAlbum);
						bodyText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (subheading != null) subheading.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				subheading = trackInfoView.findViewById(R.id.year_line);
				bodyText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subheading != null) subheading.setVisibility(View.VISIBLE);
					if (bodyText != null)
					{
						bodyText.setText(trackInfoYear);
						bodyText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (subheading != null) subheading.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				subheading = trackInfoView.findViewById(R.id.shoutcast_line);
				bodyText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subheading != null) subheading.setVisibility(View.VISIBLE);
					if (bodyText != null)
					{
						bodyText.setText(trackInfoShoutcast);
						bodyText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (subheading != null) subheading.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				subheading = trackInfoView.findViewById(R.id.description_line);
				bodyText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (subheading != null) subheading.setVisibility(View.VISIBLE);
					if (bodyText != null)
					{
						bodyText.setText(trackInfoDescription);
						bodyText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so that it runs after the dialog has laid out
							// the description text.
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
					if (heading != null) heading.setVisibility(View.GONE);
					if (subheading != null) subheading.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == METADATA_TASK_DIALOG)
		{
			final AudioItem audioItem = pendingTrackInfoItem;
			// Live streams use MetadataTask unless the same URL already returned nothing; an empty
			// result records the URL in lastBadHtml. Files use AssetTrackInfoTask for assets and
			// RemoteTrackInfoTask otherwise.
			if (audioItem != null)
			{
				boolean bLive = audioItem.source.isLive();
				if (bLive)
				{
					if (isNewErrorHtml(audioItem.url))
					{
						pendingTrackInfoItem = audioItem;
						TaskCallback<TrackInfo2> callback = new TaskCallback<TrackInfo2>()
						{
							public void onTaskComplete(TrackInfo2 trackInfo)
							{
								if (trackInfo == null || trackInfo == TrackInfo2.empty())
								{
									lastBadHtml = audioItem.url;
								}
								showTrackInfo(audioItem, trackInfo);
							}
						};

						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.url);
					}
					else
					{
						// We already tried this
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else
				{
					// File track
					pendingTrackInfoItem = audioItem;

					// The file callback does not use the returned AudioItem, so file tracks show
					// title and description with an empty stream section.
					TaskCallback<AudioItem> assetInfoCallback = new TaskCallback<AudioItem>()
					{
						public void onTaskComplete(AudioItem assetInfo)
						{
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					};

					if (audioItem.isAsset())
					{
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(assetInfoCallback);
						trackInfoTask = assetInfoTask;
						try
						{
							String assetName = audioItem.url;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							// Asset names are prefixed with the playlist folder when it is
							// non-empty, so folder "music" and URL "a.mp3" open "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder))
								assetName = assetFolder + '/' + assetName;
							assetInfoTask.execute(Audio265955.this.getAssets().openFd(assetName));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (Audio265955.this.handler != null)
							{
								Audio265955.this.handler.post(new Runnable()
								{
									public final void run()
									{
										removeDialog(METADATA_TASK_DIALOG);
										showTrackInfo(audioItem, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask mediaMetadataTask = new RemoteTrackInfoTask(assetInfoCallback);
						trackInfoTask = mediaMetadataTask;
						mediaMetadataTask.execute(audioItem.url);
					}
				}
			}
			else
			{
				// With no pending item, the progress dialog is dismissed on the next handler turn.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public final void run()
						{
							removeDialog(METADATA_TASK_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat value
	 * other than the three known ones checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Mark the current selection
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Mark the current selection
				int resourceId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				resourceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(resourceId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Mark the current selection
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int resourceId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						resourceId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;

					default:
						resourceId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(resourceId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 map to the ringtone, notification and alarm types, and the stored track
	 * is used only when the first result is a grant. The pending request is cleared afterwards in
	 * every case, including when the call was passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status is expanded again and
	 * a SAVED one is reloaded with a one-day age limit; any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			long maxAgeMillis = 1000L * 60L * 60L * 24L;
			PlaylistStatus status = Audio265955_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(maxAgeMillis);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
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
		// Set when the activity is being recreated and keeps its instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the same keys that onCreate reads back. The dialog's scroll offset is read live from
	 * the view only while the dialog is showing; otherwise no offset is saved and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewLayout != null)
			{
				trackInfoScrollY = scrollViewLayout.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with BIND_AUTO_CREATE only when neither bound nor already binding, so repeated
		// starts do not bind twice.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START",
				null, Audio265955.this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only once, while its field is null; onStop unregisters it
		// and clears the field again.
		if (stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) Audio265955.this.registerReceiver(stateReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) Audio265955.this.registerReceiver(ringtoneReceiver, filter);
		}

		// Register for broadcast messages
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) Audio265955.this.registerReceiver(playlistReceiver, filter);
		}

		// Redraws the controls from the service's state, which covers a service that was connected
		// before the restart.
		updateSeekBar();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds, and unregisters all three receivers. Clearing titleView and seekBar makes later
	 * calls look them up again, and it also ends the progressUpdater loop.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio265955_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The service is unbound if a bind was requested or completed. Both flags are reset so that
		// onStart binds again.
		if (serviceBound || bindRequested)
		{
			Audio265955.this.unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (stateReceiver != null)
		{
			Audio265955.this.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			Audio265955.this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			Audio265955.this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 leaves the controls' background unchanged; the foreground is always passed on, where
		// -1 again means the theme colour.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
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
	/**
	 * Defaults until applyThemeColors runs from onCreate.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	// A color of -1 means: take the color from the toolbar theme
	private void applyThemeColors(int primaryDarkColor)
	{
		// The primary colour comes from the toolbar theme or from the argument. The tint is the
		// theme's secondary colour for that primary, or the primary itself when the theme
		// attribute does not resolve. Buttons, title and times use the primary colour, and the
		// shuffle and repeat indicators use the tint.
		if (primaryDarkColor == -1)
		{
			int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resourceId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
			}
		}
		else
		{
			primaryColor = primaryDarkColor;
		}

		tintColor = primaryColor;
		int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resourceId != 0)
		{
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resourceId), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView txtView = (TextView)findViewById(R.id.track_title);
		if (txtView != null) txtView.setTextColor(primaryColor);
		txtView = (TextView)findViewById(R.id.time_current);
		if (txtView != null) txtView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		txtView = (TextView)findViewById(R.id.time_total);
		if (txtView != null) txtView.setTextColor(primaryColor);
	}

	/**
	 * Requires mounted external storage and a valid track. Live streams are refused, and so is a
	 * ringtone on a device without telephony; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type, and its replies arrive in SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						// Live track
						String sType = getSoundTypeName(ringtoneType);
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, sType),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent mutateIntent = new Intent(this, SetRingtoneService.class);
						mutateIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
						mutateIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						mutateIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(mutateIntent);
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
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String sType = getSoundTypeName(ringtoneType);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, sType),
				Toast.LENGTH_LONG).show();
		}
	}
	private boolean canWriteSettings()
	{
		boolean isEnabled;
		// Below API 23 no separate permission exists, so writing settings always counts as
		// allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			isEnabled = true;
		}
		else
		{
			isEnabled = Settings.System.canWrite(this);
		}
		return isEnabled;
	}

	/**
	 * Only the ringtone, notification and alarm types have a name; any other value throws.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String result;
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
	 * Set by cacheConnection. CacheSyncTask and the download, rewind and delete menu actions use
	 * it when it is present.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this screen's own cache file.
			cacheService.switchCache("Audio265955_cache.dat");
		}
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheTracker = null;
		}
	};
	/**
	 * OK opens the system write-settings screen for this package, and the result returns to
	 * onActivityResult under WRITE_SETTINGS_PERMISSION; Cancel or dismissing the dialog drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener(){
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
	},
	new DialogInterface.OnCancelListener(){
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
	});
	}
	/**
	 * Looks the view up once and then reuses it.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	/**
	 * Marks the row as current and fetches its item from the adapter. With an item and a service,
	 * it hands the playlist over and sends a play intent with the index. Clearing titleView makes
	 * updateSeekBar take the new title from the service, and binding happens here when it has not
	 * been done yet.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		@SuppressWarnings({"unchecked"}) PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)
			? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio265955.this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);
			startService(startIntent);
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}
	/**
	 * statusText is updated even when the title view cannot be found, so the text survives until a
	 * view exists.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(title);
	}
	/**
	 * Stores the first fully visible row (0 when none is visible) in this activity's preferences,
	 * together with the playlist's state and current index.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(POSITION_KEY, listIndex);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * The stored "REPEAT_MODE" name wins, with OFF as the default; the local playlist, then the
	 * service, then OFF are used only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same order as getRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Expands the refresh item's action view when the item exists; otherwise the request is kept
	 * until onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}
	void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	/**
	 * Looks the seek bar up again on every call. It is enabled only while the service holds this
	 * playlist: the maximum is the track duration, the title comes from the service only when no
	 * title view is cached yet, both time labels are set (-1 shows as 0:00), and the one-second
	 * progress loop starts while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistCurrent())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Read currently playing track
					if (titleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int currentDuration = audioService.getDuration();
					if (currentDuration != -1)
					{
						setTotalTime(TimeFormatter.format(currentDuration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// If we're playing start the progress update refresh
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only on this playlist; the label
						// follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlaylistCurrent())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					// NOP
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					// NOP
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager receives the playlist through its static slot rather than the intent, so the
	 * slot is filled before the intent is sent.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.action.SAVE", null, Audio265955.this, Audio265955_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265955_playlist.json");
		Audio265955_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * True only when a service is bound and isSamePlaylist matches the local playlist with the
	 * service's playlist; most control updates depend on this check.
	 */
	private boolean isPlaylistCurrent()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * A missing TelephonyManager counts as telephony being present.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the stored row. A pending resume starts track 0 when the service has stopped, or when it
	 * is paused on a different playlist.
	 */
	void refreshTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				int rowViewId = R.layout.audio_list_row_audio265955;
				recyclerView.setAdapter(new PlaylistAdapter(Audio265955.this, this, this,
					playlist, rowViewId));
			}
			else
			{
				@SuppressWarnings({"unchecked"}) PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore list position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				int iSelectedIndex = settings.getInt(POSITION_KEY, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(iSelectedIndex);
				}
			}

			// Was playback in progress?
			if (resumePending && playlist != null && audioService != null)
			{
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match))
				{
					playTrack(0);
				}
				resumePending = false;
			}
		}
	}
	/**
	 * Exactly one of play and pause is visible, and pause shows only when requested and this
	 * playlist is the service's.
	 */
	private void updatePlayPauseVisibility(boolean showPause)
	{
		showPause = (showPause && isPlaylistCurrent());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Places a playlist built from the path and the stored modes in the manager's static slot,
	 * then sends the resource-array ids so the manager fills and saves it. The answer arrives as
	 * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, both of which stop the spinner started
	 * here.
	 */
	private void expandPlaylist()
	{
		// Ask the playlist manager to expand the playlist
		Intent expandIntent = new Intent("com.mivorio.dev540217.app748421.Audio265955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265955_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio265955.this);
		expander.path = "Audio265955/playlist_748421_540217_265955";
		expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio265955_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265955_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265955_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265955_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265955_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265955_playlist.json");
		expandIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}
	/**
	 * Keys in this activity's own preferences; POSITION_KEY is read back in refreshTrackList.
	 */
	private static final String POSITION_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
}
