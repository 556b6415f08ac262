/*
 * Shows one playlist of audio tracks in a scrolling list with music controls, and drives playback
 * through AudioService, both by calling the bound service directly and by starting it with action
 * intents. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by Audio265944_PlaylistManager, which hands the result back through its static
 * current playlist and then a broadcast. onStart binds the service and registers three broadcast
 * receivers, and onStop undoes both, so screen updates from broadcasts arrive only while the
 * activity is started. Shuffle and repeat modes persist in shared preferences, and a track info
 * dialog is filled by background tasks.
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
 * Handles the control buttons as their click listener, and handles row clicks and row context
 * menus that PlaylistAdapter reports back to it.
 */
public class Audio265944 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen registered under the key "material" can be reached from here.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private static boolean sEnabled = true;

	/**
	 * Refreshed from PodcastPreferences on each onStart; the intents built in this class still put
	 * a literal 0 into the player type extra.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Flipped on every blink tick: true means the next tick shows the current-time view, false
	 * means it hides it.
	 */
	private boolean blinkOn = false;
    /**
     * Color for the play, pause, previous and next icons, for the title and time texts, and for
     * shuffle or repeat when they are on; applyThemeColors replaces the starting value.
     */
    private int textColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators in their off state; applyThemeColors starts it
     * equal to textColor and then asks the toolbar theme for a secondary color.
     */
    private int tintColor = -536870913;
    /**
     * Last non -1 swatch from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarColor;
    
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt uses it to
     * decide between binding and refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop; together with serviceBound it
     * keeps onStart from issuing a second bind while one is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True while the track info dialog is on screen; it is saved across recreation and cleared
     * when the dialog's OK button is pressed or the dialog is cancelled.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean resumeOnConnect;
    /**
     * Records a request to show the refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager, which loads or expands it and writes
     * it to a JSON file, rather than being built directly from resource arrays.
     */
    private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed; expanding its action view is how refresh progress is shown.
	 */
	private MenuItem refreshMenuItem;
    
	/**
	 * Inflated once, when the track info dialog is created; onPrepareDialog fills it on every
	 * showing and onSaveInstanceState reads its scroll position.
	 */
	private View dialogView;
	private ImageButton playButton;
    private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Last text sent to the title view, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string to decide when the title may be blanked.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Direct reference to the bound service taken from its binder; null until the first connection
	 * and cleared again in onDestroy.
	 */
	private AudioService audioService;
	
	/**
	 * The ringtone, notification and alarm flags start false, so those context menu entries are
	 * not added and their handlers do nothing; sharing starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
	 * it.
	 */
	private boolean shareActionVisible = true;
	
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheLoadTask cacheListener;
    /**
     * The sound type (one of the MENU_GROUP ringtone, notification or alarm codes) and the track
     * position waiting on a permission answer; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause, so it is true only
     * after a retain call in the current teardown.
     */
    private boolean retainingInstance;
	
	/**
	 * One toast reused for every message, so a new message replaces the text of the one already
	 * showing instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Created while the activity is constructed, so its runnables run on that thread; task
	 * callbacks post here before touching views or dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Passed to ShareTextHelper.getDefaultText when no track text is available for sharing.
	 */
	int fallbackColor = -1;
	
	/**
	 * Track whose details are being fetched for the track info dialog; it is parcelled into the
	 * saved state so a recreated activity can restart the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Saved scroll offset of the track info dialog, restored after the dialog's description
	 * section is filled.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the content of the track info dialog; they are saved and restored
	 * with the instance state so a recreated dialog can be refilled without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The fetch currently running for the track info dialog; cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Background pass that reconciles cache states with the player; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
    /**
     * The playlist shown in the list; it may be the very object held by the service once
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
	
	/**
	 * The three receiver fields are non-null exactly while the receiver is registered, which is
	 * how onStart and onStop avoid registering or unregistering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * URL of the last live stream whose metadata came back empty; a repeated request for that URL
	 * shows the dialog without contacting the stream again.
	 */
	volatile String lastBadHtml;

	/**
	 * Names of the parent activity classes come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Asks the shared checker whether the parent under the key "material" can be reached from this
	 * activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio265944_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Saves the first fully visible row and the playlist's state each time the activity leaves the
     * foreground, and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
		saveListPosition();

        retainingInstance = false;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the activity is being retained for a configuration change before letting the base
	 * class build the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Binds the audio service unless a bind is already done or pending, registers the service,
	 * ringtone and playlist-manager receivers when they are not registered yet, and then syncs the
	 * seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // later stores the reference and refreshes the controls.
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Five actions from the audio service are routed to one receiver; each receiver is
        // registered only when its field is null, and onStop nulls the field after unregistering.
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
        	// Results of SetRingtoneService, started by setItemAsSound, arrive through this
        	// receiver.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if (setRingtoneReceiver != null) {
        		registerReceiver(setRingtoneReceiver, filter);
        	}
        }
        
        if (playlistManagerReceiver == null) {
        	// The playlist manager reports loaded, not loaded, saved, expanded and error through
        	// these actions, all handled by PlaylistManagerReceiver.
        	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null) {
        		registerReceiver(playlistManagerReceiver, filter);
        	}
        }
        
        // When the bind has only just been issued audioService is still null and this disables the
        // seek bar; onServiceConnected calls it again once the service is available.
        updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds the service, unregisters every
	 * receiver and drops cached views, undoing what onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Only an expandable playlist is written to its JSON file, and the write is skipped while
		// the manager reports a save or expansion already in progress.
		if (playlistExpandable && !Audio265944_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling with interruption lets the sync loop stop at its next isCancelled check, and
		// onPostExecute then skips the list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// The service is unbound when bound or still binding. Both flags are cleared so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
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
		
		// Dropping these forces fresh lookups: setTitleText and updateSeekBar find the views
		// again, and a null titleView makes the next updateSeekBar refill the title from the
		// service.
		titleView = null;
		seekBar = null;
		
		// Collapses the progress action view and clears startProgressWhenReady, so a restart does
		// not reopen a spinner from before the stop.
		hideRefreshProgress();
	}
	
	/**
	 * Writes everything onCreate reads back: the pending fetch item, the last empty-metadata URL,
	 * the dialog flag, scroll and texts, and the menu and playlist flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending, so onCreate can tell a restored fetch from none.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is open and its scroll view can be
		// found; otherwise the last stored offset is not written.
		if (showingTrackInfo && dialogView != null) {
			View scrollView = dialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	 * On return from the stopped state an expandable playlist resumes ads and follows the
	 * manager's status: EXPANDED expands again, SAVED reloads the file if it is younger than 24 *
	 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio265944_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
		}
	}
	
	/**
	 * Cancels any running track info fetch and drops the pending item and the service reference
	 * when the activity is destroyed.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

        pendingTrackInfoItem = null;

        audioService = null;
    }
	
	/**
	 * A swatch of -1 leaves the controls background alone; the alternate color goes to
	 * applyThemeColors, where -1 again means take colors from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int alternate) {
        if (swatch != -1) {
            toolbarColor = swatch;

            // set the background color of the music controls
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

		applyThemeColors(alternate);
	}

	/**
	 * Stores the text even when the title view is absent, so it is saved in the instance state and
	 * compared by later broadcasts; the view is looked up lazily.
	 */
	private void setTitleText(String newText) {
		statusText = newText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newText);
		}
	}
	
	/**
	 * The time views are looked up once and then kept; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}
	
	private void setTotalTimeText(String newText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newText);
		}
	}

	/**
	 * Null or empty text is ignored; otherwise the single Toast is created on first use and its
	 * text replaced, so rapid messages do not stack.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(Audio265944.this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

    /**
     * Builds the "listening to" line for a track from the title plus any of artist, album and year
     * in brackets, then the URL when the item asks for it. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". With no title the URL alone is used, and an empty
     * result returns "" rather than a formatted string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // The URL is appended only on the titled path; untitled items already show the URL
                // as their whole text.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // An empty text is returned as "" so callers can test length and fall back to a default
        // share text.
        String fmt = (text.length() > 0) ? getString(R.string.listening_to, text) : "";
        return fmt;
    }

	/**
	 * Reads the saved shuffle mode, defaulting to SEQUENTIAL; Enum.valueOf throws for a stored
	 * name that is not a constant. The playlist, service and SEQUENTIAL fallbacks apply only when
	 * that lookup yields null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
		if (shuffleMode == null) {
			if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as loadShuffleMode for the repeat mode under the REPEAT_MODE key, defaulting to
	 * OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
	 * Both buttons go to the same click listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE versus anything else); back or outside touches go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called with a stream's metadata, or the empty metadata, to fill and open the track info
     * dialog; the view work is posted to handler so it runs on the thread that created the
     * activity.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 metadata) {
		trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // creates a new one.
                    removeDialog(DIALOG_GETTING_INFO);

                    // The comparison with TrackInfo2.empty() is by identity: only that exact empty
                    // instance, or null, takes the no-metadata branch.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
							// The stream's current song title follows the item title after two
							// line breaks, so the dialog's title area shows both.
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
							trackInfoTitle = item.title;
                        }
						trackInfoShoutcast = "";
						// The statistics text is one line each for online status, current and
						// unique listeners, peak, maximum and bitrate, joined with the platform
						// line separator.
						trackInfoShoutcast += (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Live streams have no artist, album or year here, so those dialog sections
					// are hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

                    // Remembering a URL that produced no metadata lets onPrepareDialog skip
                    // fetching it again and show the dialog straight away.
                    if (isDifferentFromLastHtml(item.url) && (metadata == null || metadata == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
				}
			});
		}
	}

    /**
     * Shows progress by expanding the refresh item's action view; without the item yet, the
     * request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any parked progress request, so a later menu creation does not start a spinner.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** The track info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.action.LOAD", null, Audio265944.this, Audio265944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265944_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the service
     * starts, so the SAVE action finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.action.SAVE", null, Audio265944.this, Audio265944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265944_playlist.json");
        Audio265944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A fallback of -1 takes the text color from the toolbar theme's primary color, any other
     * value is used as the text color itself. The tint starts equal to the text color and becomes
     * the theme's secondary color when the theme attribute resolves; both are then applied to the
     * controls.
     */
    private void applyThemeColors(int fallbackColor) {
        if (fallbackColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeId);
                int textColor = ThemeUtils.getPrimaryColor(themeContext);
                this.textColor = textColor;
            }
        } else {
            this.textColor = fallbackColor;
        }

        this.tintColor = textColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, themeId);
            tintColor = ThemeUtils.getSecondaryColor(themeContext, textColor);
        }

        // The play, pause, previous and next icons and the three texts get textColor; shuffle and
        // repeat start with tintColor until updateShuffleIndicator or updateRepeatIndicator
        // recolours them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(textColor);
        }
    }

    /**
     * Remembers the request, then sets the sound at once if storage writes are granted, or asks
     * for the permission. The permission request code is the MENU_GROUP value itself, so
     * onRequestPermissionsResult can switch on it: ringtone is 1, which maps to
     * RingtoneManager.TYPE_RINGTONE.
     */
    private void checkStoragePermissionThenSet(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(Audio265944.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not granted, see if we should show a rationale for this
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale dialog comes first when the system says one should be shown; OK asks
                // for the permission, while the other button or cancelling forgets the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio265944.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // no need to show a rationale, just request it
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // already have permission to write to external storage
            switch (type) {
                // Each MENU_GROUP sound code maps to the matching RingtoneManager type; other
                // codes set nothing, and the pending values are cleared either way.
                case MENU_GROUP_RINGTONE:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles the return from the system write-settings screen: with the setting now allowed and a
     * request pending, the storage permission step runs; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_WRITE_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no separate write-settings permission, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request and asks, through a confirm dialog, whether to open the write-settings
     * screen for this package; its result comes back to onActivityResult with code
     * REQUEST_EXTERNAL_WRITE_PERMISSION.
     */
    private void requestWriteSettingsThen(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        startActivityForResult(intent, REQUEST_EXTERNAL_WRITE_PERMISSION);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), actionListener, cancelListener);
    }

    /**
     * Request codes 1 to 3 are the sound types used by checkStoragePermissionThenSet; a grant sets
     * the pending track as that sound, other codes go to the base class. The pending values are
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * False for a null URL, so a live item without a URL takes the branch that shows the dialog
     * without metadata.
     */
    private boolean isDifferentFromLastHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

    /**
     * True when the service is connected and holds the same playlist as this activity; the
     * playback state is not checked here.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playing;
    }

    /**
     * The pause button shows only while playing this activity's playlist, and the play button
     * shows otherwise; exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // the service runs in this process, so its binder holds a direct reference to it
            ServiceBinder binder = (ServiceBinder) service;
            // The reference comes from the binder's serviceReference; serviceBound is set right
            // after so later calls see a ready service.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused when the connection comes up starts the blinking time
            // display.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: an empty service playlist receives ours, while a
            // matching one replaces ours so the activity and service share one object and the
            // adapter shows it. Both branches reset the start index and turn auto play off.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Only reached with a playlist loaded; starts track 0 and clears the flag so it
                // fires once.
                if (resumeOnConnect) {
                    playTrackAt(0);
                    resumeOnConnect = false;
                }
            }

            // The indicators are recoloured after every connection, from the saved modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // service connection for the audio cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		  @Override
		  public void onServiceConnected(ComponentName className, IBinder service) {
		    // the service runs in this process, so its binder holds a direct reference to it
		    ServiceBinder binder = (ServiceBinder) service;
		    // Connects the cache service and points it at this activity's own cache file name.
		    audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("Audio265944_cache.dat");
		  }
		
		  @Override
		  public void onServiceDisconnected(ComponentName className) {
            // Forgets the cache listener together with the bound flag when the cache service
            // disconnects.
            cacheServiceBound = false;
            cacheListener = null;
		  }
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    	}
	}
	
	/**
	 * Receives audio service broadcasts and updates the controls, but only while the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// triggered when receiving intents from the Audio Service
    	@Override
        public void onReceive(Context context, Intent intent) {
    		// what was broadcast
    		String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls do not show
            // another screen's track.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        // turn off blink action
                        stopBlinking();

                        // A stopped player blanks the title unless it already shows the no_track
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // make sure seek bar is correct
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        // turn off blink action
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // turn on blink action
                        startBlinking();
                        break;
                    // While preparing, the title shows the service's track, the pause button
                    // appears, blinking stops and the progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        // turn off blink action
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their per-track state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
    			// update seek bar
    			if (seekBar != null) {
    				// Position broadcasts are applied only while the seek bar is known, and the
    				// time text uses the same value.
    				int newPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(newPosition);
    				setCurrentTimeText(TimeFormatter.format(newPosition));
    			}
    		} else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track; a non-empty one is replaced by "" when
                // the player is stopped and the title is not already no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
    			if (nowPlaying == null || nowPlaying.length() == 0) {
    				nowPlaying = getString(R.string.no_track);
    			} else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                }
    			setTitleText(nowPlaying);
    		} else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                // An error message is shown in the title line; a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
    			if (message != null) {
    				setTitleText(message);
    			}
    		}
    	}
	}
	
    /**
     * Refreshes the seek bar and time from the service, then schedules itself again one second
     * later only while the service is still playing; a null service or seek bar stops the chain.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
            if (audioService == null) {
            	return;
            }
        	if (seekBar == null) {
        		return;
        	}
            int currentPosition = audioService.getPosition();
            // A position of -1 shows "0:00" as the time text.
            if (currentPosition != -1) {
            	seekBar.setProgress(currentPosition);
            	setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
            	seekBar.setProgress(currentPosition);
            	setCurrentTimeText("0:00");
            }
            
			if (audioService.isPlaying()) {
	            seekBar.postDelayed(this, 1000L);	// update each second
			}
        }
    };

	// code for blinking the time indicator
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}});

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops blinking only once the time view has been looked up, and leaves it visible so a stop
	 * never leaves the time hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the bar at 0 and the time at "0:00", as for a stopped player.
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
	 * Always looks the seek bar up again, since onStop clears it. The bar is enabled only when the
	 * service plays this activity's playlist; then its maximum is the track duration, the times
	 * are filled (-1 shows "0:00") and the one-second updater starts if playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView means the title was dropped by onStop or playTrackAt, so it
                    // is refilled from the service.
                    if (titleView == null) {
                        setTitleText(audioService.getTrackTitle());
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

				// A new listener is installed on every call; only user drags act, seeking the
				// service only when it plays this playlist but updating the time text in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

                // The play and pause buttons follow the service's playing state only on the
                // enabled path.
                updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
    
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Dispatches the control buttons by view id; ids not listed here are ignored.
		int viewId = v.getId();
		
		// handle button clicks
		if (viewId == R.id.play) {
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or 0 without a playlist; without a service nothing happens.
			if (audioService != null) {
				// always get track from playlist and start at assigned index
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
            }
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				// Pause and stop are forwarded to the service as action intents whenever it is
				// connected.
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// With the service on this playlist, previous is the service's job; otherwise the
			// activity moves its own playlist cursor and redraws, or reports that there is no
			// playlist.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				Toast.makeText(Audio265944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			// Next mirrors previous, advancing the local playlist with the MANUAL reason when the
			// service is not playing this playlist.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				Toast.makeText(Audio265944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode, and
            // announces the new state.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by
            // a toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
				case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

    /**
     * Context menu items carry the track position as their item id and the action as their group
     * id, as set in onCreateItemContextMenu. An id of -1 goes to the base class, as does any group
     * not handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		int selectedTrackIndex;
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
        AudioItem selectedTrack;
        boolean result = true;

		switch (item.getGroupId()) {
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    // Only downloadable, non-live tracks are downloaded; the service is called
                    // directly when connected, or started with a DOWNLOAD intent. The last
                    // argument true here and AUTOPLAY true in the intent differ from the plain
                    // cache action below, which passes false.
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedTrack.url, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, Audio265944.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", selectedTrack.url);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                // Play and stream both start the chosen track.
                selectedTrackIndex = item.getItemId();
                playTrackAt(selectedTrackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    // Caching uses the same path as download but with auto play off.
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedTrack.url, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, Audio265944.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", selectedTrack.url);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling a download needs both the playlist and a connected cache service.
                if (playlist != null && audioCacheService != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        audioCacheService.cancelDownload(selectedTrack.url);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // Each sound action first checks the write-settings permission and then the
                // storage permission before setting the sound, and does nothing while its menu
                // flag is off.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(MENU_GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThen(MENU_GROUP_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsThen(MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(MENU_GROUP_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsThen(MENU_GROUP_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                // Shares the track's "listening to" text; when that is empty the default share
                // text is wrapped in the same format string.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        selectedTrack = playlist.getItem(trackIndex);
                        if (selectedTrack != null) {
                            String msg = buildNowPlayingText(selectedTrack);
                            if (msg.length() == 0) {
                                String sharedText = ShareTextHelper.getDefaultText(this, fallbackColor);
                                sharedText = getString(R.string.listening_to, sharedText);
                                msg = sharedText;
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_CACHE_MENU:
                // The track info entry stores the chosen track and opens the progress dialog;
                // onPrepareDialog then starts the matching fetch.
                if (playlist != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        selectedTrack.source.isLive();
                        pendingTrackInfoItem = selectedTrack;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedTrack.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, Audio265944.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", selectedTrack.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_REWIND:
                // Rewind seeks the current track to 0 and resets its saved cache position; for any
                // other row only the cache position is reset, which needs the cache service. The
                // rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        refresh = true;
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUrl(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onContextItemSelected(item);
        }
		return result;
	}

	/**
	 * Ids for showDialog and the request code for the write-settings screen.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
    private static final int REQUEST_EXTERNAL_WRITE_PERMISSION = 50;

    /**
     * Group ids of the context menu; the first three double as permission request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE_MENU = 6;

    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Runs before each showing of a managed dialog. For the track info dialog it fills the title
	 * and shows each of artist, album, year, statistics and description only when its text is
	 * non-empty. For the progress dialog it starts the fetch that later opens the track info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (dialogView != null) {
					TextView titleTextView = (TextView) dialogView.findViewById( R.id.title_text );
					if (titleTextView != null) {
						// An empty or missing title shows the track_has_no_title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = dialogView.findViewById(R.id.artist_heading);
					View lineView = dialogView.findViewById(R.id.artist_line);
					TextView infoTextView = (TextView) dialogView.findViewById(R.id.artist_text);
					// Each section has a heading, a divider line and a text view, shown or hidden
					// together.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoArtist);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					headingView = dialogView.findViewById(R.id.album_heading);
					lineView = dialogView.findViewById(R.id.album_line);
					infoTextView = (TextView) dialogView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoAlbum);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					headingView = dialogView.findViewById(R.id.year_heading);
					lineView = dialogView.findViewById(R.id.year_line);
					infoTextView = (TextView) dialogView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoYear);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					headingView = dialogView.findViewById(R.id.shoutcast_heading);
					lineView = dialogView.findViewById(R.id.shoutcast_line);
					infoTextView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					headingView = dialogView.findViewById(R.id.description_heading);
					lineView = dialogView.findViewById(R.id.description_line);
					infoTextView = (TextView) dialogView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoDescription);
							infoTextView.setVisibility(View.VISIBLE);

							// use post() to restore the saved scroll position of the ScrollView
							final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
							// The saved scroll offset is restored from a posted runnable, after
							// the views just made visible have been laid out; only the description
							// branch restores it.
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
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// again right after being shown.
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				// Live items fetch stream metadata with MetadataTask unless their URL last
				// returned nothing; other items read track tags from a bundled asset or from the
				// remote URL.
				if (item.source.isLive()) {
					String uri = item.url;

					// get metadata
					if (isDifferentFromLastHtml(uri)) {
						pendingTrackInfoItem = item;
						TaskCallback<TrackInfo2> callback = new TaskCallback<TrackInfo2>() {
							@Override
							public void onTaskComplete(TrackInfo2 metadata) {
								showTrackInfoDialog(item, metadata);
							}
						};
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(uri);
					} else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					// try to get track info
					pendingTrackInfoItem = item;
					// The shared callback falls back to the stored item when the task returns
					// null; the description always comes from the stored item.
					TaskCallback<AudioItem> callback = new TaskCallback<AudioItem>() {
						@Override
						public void onTaskComplete(final AudioItem info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);

										AudioItem track = info != null ? info : item;
										trackInfoTitle = track.title;
										trackInfoArtist = track.artist;
										trackInfoAlbum = track.album;
										trackInfoYear = track.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						boolean taskStarted = false;
						try {
							String filename = item.url;
							// Asset path example: folder "music" and url "a.mp3" give
							// "music/a.mp3"; a null or empty folder gives "a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							String path = filename;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(fd);
							taskStarted = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (!taskStarted) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Creates the two managed dialogs on first showing; later showings reuse them until
	 * removeDialog discards them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
	    switch(id) {
	    case DIALOG_GETTING_INFO:
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.getting_track_info) );
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the running fetch and removes the
                    // dialog, so the next request builds a new one; with no task running it does
                    // nothing more.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
	        dialog = progressDialog;
	        break;
	    case DIALOG_TRACK_INFO:
            // The track info view is inflated here and kept in dialogView, which onPrepareDialog
            // fills on every showing.
            dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a later save does not restore
                            // a closed dialog.
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	/**
	 * Shuffle on uses textColor; off restores the default icon and uses tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

    /**
     * One-track repeat swaps to its own icon; all-tracks and off use the plain repeat icon,
     * coloured textColor when on and tintColor when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when turned on, then saves the mode with commit and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // only shuffle the service's playlist when it isn't the one shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so loadShuffleMode sees the new value right away.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, updates the indicator, saves it
     * and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
	
	/**
	 * Pins the share item as an action or removes it, keeps the refresh item only when needed and
	 * starts any parked progress spinner now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		MenuItem subItem;
		SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The off entry is checked for SEQUENTIAL and the on entry for every other mode.
                int subItemId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int subItemId;
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
    
	/**
	 * Handles the options menu; cases that leave itemHandled false are also passed to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		switch (item.getItemId()) {
		 	case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one they go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
		        break;
		 	case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
		        break;
		 	case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
		        break;
		 	case R.id.shuffle_mode_off:
                // The shuffle entries apply the mode yet still pass the item on to the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
		        break;
		 	case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
		        break;
		 	case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Refresh saves the list position first, so refreshList can scroll back after the
			// expanded playlist arrives.
			case R.id.refresh:
				// re-expand the playlist
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
            case R.id.share:
                String s = "";
                // Share text prefers the service's current title plus the URL when the item shows
                // URLs; the no_track title is skipped. Without a track it uses the playlist's
                // current item, and with neither it uses the default share text.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                        s = nowPlaying;
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.showsUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += track.url;
                    }
                } else if (playlist!=null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
                    s += buildNowPlayingText(track);
				}
				if (s.length() == 0) {
					String sharedText = ShareTextHelper.getDefaultText(this, fallbackColor);
					s = getString(R.string.listening_to, sharedText);
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, s);

				startActivity(share);
				break;
			default:
				itemHandled = false;
				break;
		}
		boolean result = true;
		if (!itemHandled) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index; nothing is stored before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls back to the saved
     * row and, when asked to resume, starts track 0 if the service is stopped or paused on a
     * different playlist.
     */
    void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter( new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265944) );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (resumeOnConnect && playlist!=null && audioService!=null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean sameAsCurrent = (playlist.isSamePlaylist(audioPlaylist));
            if ((audioService.isStopped()) || (audioService.isPaused() && !sameAsCurrent)) {
                playTrackAt(0);
            }
            resumeOnConnect = false;
        }
	}

    /**
     * Builds a row's context menu; every entry uses the row position as its item id, which
     * onContextItemSelected reads back as the track index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_CACHE_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry is added only on devices that report a phone radio.
                if (hasPhoneRadio()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
	/**
	 * Moves the playlist to the index, then plays it through the service when connected; an index
	 * with no adapter item returns right after the cursor move.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedTrack == null) {
            return;
        }

		if (audioService != null) {
            // always get track from playlist and start at assigned index
			audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action carries the index; the same intent is reused for binding when the
            // service is not yet bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio265944.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);
            startService(intent);

			// Clearing titleView makes updateSeekBar refill the title from the newly started
			// track.
			titleView = null;
			
			// bind to service to get seekBar working
	        if (!serviceBound) {
	        	serviceBinding = true;
	        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	updateSeekBar();
	        }
		}
	}
	
	/**
	 * Starts a fresh expansion of the playlist by the manager. A playlist carrying the path, modes
	 * and class name is handed over through the manager's static current playlist, and the
	 * resource array ids go in the intent. The manager saves after expanding and reports
	 * PLAYLIST_EXPANDED, when the progress shown here is hidden.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265944_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265944/playlist_748421_540217_265944";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio265944_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265944_track_files);
        serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265944_track_titles);
        serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265944_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265944_track_types);
		serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265944_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

        showRefreshProgress();
    }

	/**
	 * Takes playlists produced by the manager: a load or expansion replaces the activity's
	 * playlist, keeps the saved modes, merges the player's state and refreshes the list; a failed
	 * load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// triggered when receiving intents from the playlist manager
    	@Override
        public void onReceive(Context context, Intent intent) {
    		// what was broadcast
    		String action = intent.getAction();
    		if (action == null) {
    			return;
    		}
    		
    		if (action.equals("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_LOADED")) {
    			// populate the list with items
    			boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // isSamePlaylist is computed before the playlist is replaced, so it compares the
                // service's playlist with the one being dropped; a service with no playlist counts
                // as the same.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    			Playlist loadedPlaylist = Audio265944_PlaylistManager.getCurrentPlaylist();
    			if (loadedPlaylist != null) {
    				playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
    				setPlaylistState(playlist);		// merge with loaded playlist
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
					// A loaded playlist is written back to the file straight away.
					savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
    			}
			} else if (action.equals("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")) {
    			// No usable saved playlist, so a new one is built by expansion.
    			expandPlaylist();
    		} else if (action.equals("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_EXPANDED")) {
    			// take the expanded playlist as the current playlist
    			boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Expansion follows the load path except that it does not save here, since the
                // manager saves after expanding, and it hides the refresh progress when done.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    			Playlist loadedPlaylist = Audio265944_PlaylistManager.getCurrentPlaylist();
    			if (loadedPlaylist != null) {
    				playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
    				setPlaylistState(playlist);		// merge with loaded playlist
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
    		} else if (action.equals("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.PLAYLIST_SAVED")) {
    		} else if (action.equals("com.mivorio.dev540217.app748421.Audio265944.PlaylistManager.broadcast.ERROR")) {
    			// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides
    			// the refresh progress.
    			String statusText = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
    			if (statusText != null) {
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
	    			switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
	    			}
    			}
    		}
    	}
	}
	
	/**
	 * Aligns a newly loaded playlist with what the service is playing and hands it to the service.
	 * At both call sites the field playlist is already audioPlaylist. When the service's playlist
	 * neither matches it nor is the same playlist, the method returns without changing the
	 * service.
	 */
	private void setPlaylistState(final Playlist audioPlaylist) {
        if (audioService != null && audioPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (currentPlaylist.isSamePlaylist(audioPlaylist)) {
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        // The service's index is trusted only when it points at the item the
                        // service is playing; otherwise the item is found in the new playlist,
                        // first as an item and then by URL, and -1 means not found.
                        if (currentIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = audioPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = audioPlaylist.indexOf(currentItem.url);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An invalid index leaves the new playlist's current position as it was.
                        if (audioPlaylist.isValidIndex(currentIndex)) {
                            audioPlaylist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                audioPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(audioPlaylist);
            audioService.startIndex = 0;
        }
    }

	/**
	 * Reports a phone radio when the telephony service is missing, and otherwise when the phone
	 * type is anything but PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = (manager == null || manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, which also
     * gets the playlist folder. External storage must be mounted, live streams are refused and a
     * ringtone needs a phone radio; every refusal shows a toast naming the sound type.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        boolean mnted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mnted) {
            AudioItem selectedTrack = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedTrack = playlist.getItem(trackIndex);
                }
                if (selectedTrack != null) {
                    if (selectedTrack.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        i.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * setItemAsSound passes only these three.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
		// triggered when receiving intents from the ringtone service
    	@Override
        public void onReceive(Context context, Intent intent) {
    		// what was broadcast
    		String action = intent.getAction();
    		
    		if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
	}

    /**
     * True only with a connected cache service, a non-empty URI and an existing file at the cache
     * service's path for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls into the base layout's stub, wires the control buttons, sets up
     * the list and restores saved state. It then either starts loading or building the playlist,
     * or, when the manager is already busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265944_activity_title);

        // inflate the "music" view stub placed by the base class
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) lets the inflated layout keep its own root id; a failed
        // inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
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
        // One variable is reused to wire the previous, next, shuffle and repeat buttons to the
        // same click handler.
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.next);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager kept in layoutManager for saving and
        // restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
        resumeOnConnect = false;

        // True when the previous instance had the track info dialog open or a fetch pending.
        boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =  savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =  savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		
		// Only when the manager is neither loading nor expanding is a new request started;
		// otherwise its result arrives by broadcast.
		if (!Audio265944_PlaylistManager.isLoadingOrExpanding(this)) {
			// populate the list with items
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio265944_track_types, R.array.Audio265944_track_files);

            // An expandable playlist is loaded from its file; maxAgeMillis stays 0 when a track
            // info dialog was involved and is 86,400,000 ms otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000L;
                }
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // A fixed playlist is built at once from the resource arrays and shown without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265944/playlist_748421_540217_265944";
                expander = expander.withResources(this, R.array.Audio265944_track_files, R.array.Audio265944_track_titles, R.array.Audio265944_track_descriptions, R.array.Audio265944_track_types);
                expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
		} else {
			// After a fresh start the flags are recomputed, because there is no saved state to
			// restore them from.
			if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio265944_track_types, R.array.Audio265944_track_files);
            }

            // A running expansion shows the refresh progress until its broadcast arrives.
            if (Audio265944_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
		}
		
		// allows the user to control the music streaming volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // Ads are placed in the content ad layout.
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, ll2);
        
        // The display's rotation is recorded as soon as the activity is created.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

	/**
	 * Holds the display rotation read in onCreate, -1 before that.
	 */
	private int lastRotation = -1;

	/**
	 * Brings the cache states of the playlist's items in line with the player and the cached files.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Walks every playlist item off the main thread, stopping early once cancelled, and
		 * returns whether any cache entry changed. Without the cache service or a playlist it
		 * changes nothing.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed;
			if (playlist != null && audioCacheService != null) {
				// When isDownloadCheckEnabled is false the availability test fails, so every entry
				// marked downloaded is cleared.
				boolean storageReady = CacheSettings.isDownloadCheckEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Only tracks of the playlist the service is playing can match its current
					// item; other playlists compare against the empty item.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							boolean isCurrentTrack = track.isSameTrack(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// An entry marked downloaded whose file cannot be confirmed is
								// marked not downloaded.
								if (cacheItem.downloaded && !(storageReady && isCachedFileAvailable(uri))) {
									audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded when auto download is on, provided
								// the track is downloadable and not live; stale playing or
								// streaming states on other tracks become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.source.isLive()) {
										audioCacheService.download(track.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped player leaves it as set above.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
									&& !(storageReady && isCachedFileAvailable(uri))) {
								audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws the list only when the pass finished, changed something and the list still
			// exists.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
