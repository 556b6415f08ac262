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

import com.mivorio.dev540217.app748421.Playlist.AdvanceReason;
import com.mivorio.dev540217.app748421.Playlist.PlaylistSource;
import com.mivorio.dev540217.app748421.Playlist.RepeatMode;
import com.mivorio.dev540217.app748421.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles the control bar buttons through onClick, row taps through onItemClick, and row context
 * menus through onCreateItemContextMenu and onContextItemSelected; refreshList passes this
 * activity to PlaylistAdapter as both listeners when it creates the adapter.
 */
public class Audio265938 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Static, so every instance shares it; isParentReachable passes it this activity together with
     * the fixed string "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Used as the expander path both when expandPlaylist hands work to the playlist manager and
     * when onCreate builds the list directly, so both routes give the playlist the same path.
     */
    private static final String PLAYLIST_KEY = "Audio265938/playlist_748421_540217_265938";
    /**
     * File name the playlist manager is told to load from, expand into and save to;
     * loadPlaylistIfStale, expandPlaylist and savePlaylist all pass this same value, so the three
     * requests work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio265938_playlist.json";

    /**
     * Parallel string-array resources that describe the tracks. expandPlaylist sends all four ids
     * to the manager, and onCreate passes them to withResources. Playlist.isExpandable reads the
     * types and files arrays to decide which of the two routes is taken.
     */
    private static final int FILES_RES_ID =  R.array.Audio265938_track_files;
    private static final int TITLES_RES_ID = R.array.Audio265938_track_titles;
    private static final int DESCRIPTIONS_RES_ID = R.array.Audio265938_track_descriptions;
    private static final int TRACK_TYPES_RES_ID = R.array.Audio265938_track_types;

    /**
     * Maximum playlist age in milliseconds; 86,400,000 ms is 24 hours. onCreate and onRestart send
     * it with the load request, except that onCreate sends 0 when a track info dialog was open or
     * being fetched.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Each value serves twice: as the runtime permission request code given to
     * ActivityCompat.requestPermissions, and as the key that requestStorageAndSet and
     * onRequestPermissionsResult map to a RingtoneManager type (1 to ringtone, 2 to notification,
     * 3 to alarm).
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAndSet;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_STATUS is the
     * progress dialog shown while track info is fetched, and DIALOG_TRACK_INFO is the result
     * dialog that follows it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STATUS = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context menu items carry the action in their group id and the playlist row in their item id,
     * so onContextItemSelected can switch on the group and still know which track was chosen.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE_IF_PLAYING = 16;
    private static final int GROUP_STOP_IF_PLAYING = 17;
    private static final int GROUP_RESTART_IF_PLAYING = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    /**
     * Named preference file that holds the shuffle and repeat mode names. It is separate from
     * getPreferences(0), which holds the list scroll index and the saved playback state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app748421.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * A sound request kept across the asynchronous permission and settings round trips.
     * pendingRequestCode holds a REQUEST_WRITE_STORAGE_* value, and pendingSoundType holds the
     * track's playlist position, which is what requestStorageAndSet stores in it. A value of -1 in
     * either means nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Keys written to the activity's own preferences by savePlaybackState; refreshList reads back
     * only the list index, to restore the scroll position.
     */
    private static final String SAVED_LIST_INDEX_KEY = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * Passed to ShareTextHelper.getDefaultText when fallback share text is built; it starts at -1.
     */
    int shareIconId = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate. playTrack, the prev and next buttons and AudioServiceReceiver call
     * getAdapter on it directly, so onCreate must have run first.
     */
    protected RecyclerView recyclerView;

    /**
     * The list this screen shows. onServiceConnected can replace it with the service's queue
     * playlist and PlaylistManagerReceiver with the manager's current playlist, so code should
     * read the field afresh rather than keep an older reference.
     */
    private Playlist playlist;

    private static boolean firstLaunch = true;

    /**
     * Set in onServiceConnected and set to null in onDestroy. unbindService does not trigger
     * onServiceDisconnected, and that callback leaves this field alone anyway, so after onStop it
     * still refers to the last service.
     */
    private AudioService audioService;
    /**
     * Receivers registered in onStart and unregistered in onStop; each field is set to null on
     * unregistering, so onStart registers a fresh one once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * When true, the next onServiceConnected, or refreshList with a bound service, may start track
     * 0 and then clears the flag; onCreate sets it to false.
     */
    private boolean refreshPending;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cacheRequest;

    /**
     * Starting tint values; applyTheme overwrites activeColor from the toolbar theme or from the
     * override colour and derives inactiveColor from it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Swatch colour from onToolbarSwatchReady, applied as the control bar background.
     */
    private int toolbarColor;

    /**
     * True when the track list goes through the playlist manager. It decides whether onStop saves
     * the list and whether onRestart reloads or re-expands it, and it is kept in the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Read by onCreateOptionsMenu to decide whether the share action stays in the toolbar or is
     * removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * then replays the request. It is kept across recreation under "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and saved
     * under "NeedRefreshAction".
     */
    private boolean refreshActionPending;
    /**
     * The refresh menu item found in onCreateOptionsMenu, or null when the item was removed or the
     * menu has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * View references looked up lazily and cached. onStop and playTrack set some back to null, so
     * the next lookup finds the current view or, for titleView, so that updateSeekBar takes the
     * title from the service again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Flipped on every blinkTask tick; the tick shows currentTimeView when this is true and hides
     * it when false.
     */
    private boolean blinkOn = false;
    /**
     * Per-action switches for the row context menu; each is tested when the menu is built and
     * again when its entry is chosen. With these initial values only the share and track info
     * entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Connection to the playback service. On connect it refreshes the seek bar, restarts the
     * blinking time when the service is paused, and reconciles the service's queue with this
     * screen's list before the indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder service)
        {
            // The binder is a ServiceBinder, whose serviceReference yields the running
            // AudioService instance.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service gets the blinking current-time label back, as AudioServiceReceiver
            // does on the Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Only if the service's playlist is similar
            // to ours, do we attach ours to it
            if (playlist != null && audioService != null)
            {
                Playlist queuePlaylist = audioService.getPlaylist();

                // With a missing or empty queue, this screen's list becomes the queue, handed over
                // with start index 0 and auto-play turned off.
                if (queuePlaylist == null || queuePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Only a queue that is the same playlist as ours is adopted; any other queue
                    // is left in place and this screen keeps its own list.
                    if (playlist.isSamePlaylist(queuePlaylist))
                    {
                        // Use the service's playlist to preserve current
                        // track index
                        playlist = queuePlaylist;

                        // Make sure the service will not auto-play
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(queuePlaylist);
                    }
                }

                // A refresh requested before the service was bound is carried out now by starting
                // the first track.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Redraws both indicators from the stored preferences once the service is available.
            updateShuffleIndicator(getPlaylistModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * serviceBinding is set when a bind is requested, and serviceBound when the connection
     * arrives. onStart binds only when both are false; onStop unbinds when either is true and then
     * clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Connection to the cache service; once connected, it switches that service to this screen's
     * own cache file, "Audio265938_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio265938_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName comp)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the dialog's views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description's scroll view; onSaveInstanceState reads it from the view,
     * and a scrollTo posted in onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The item whose info the status dialog is fetching. It is non-null from the menu choice until
     * the result is shown or the fetch is cancelled, and it is saved as a parcelable so a
     * recreated activity can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; the status dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch came back null or empty; isNewHtml compares
     * against it so that URL is not fetched again. Being volatile, a write made on one thread is
     * seen by reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTitleText, kept even when the title view is absent. It is restored on
     * recreation and compared with the no_track string by the Stopped and now-playing handlers.
     */
    private String statusText;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Blinks the current time while paused: each tick shows or hides currentTimeView according to
     * blinkOn and then flips the flag. It is started on Paused and stopped on Preparing, Stopped
     * and Playing, which also force the label visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null)
            {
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
    });

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; showTrackInfo and the dialog code use it to make dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then, or when no display is returned.
     */
    private int rotation = -1;

    /**
     * Builds the share text for an item: its title, then album, artist and year in parentheses,
     * joined by ", " with empty parts left out, then the URL when the item shows it, all formatted
     * through the listening_to string. For example, title "Song", no album, artist "A" and year
     * "1999" give "Song (A, 1999)". An item without a title falls back to its URL alone. A null
     * item gives listening_to with an empty argument, which callers test for so they can pick a
     * default.
     */
    private String getListeningText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                trackTitle = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";

                    if (hasAlbum)
                    {
                        trackTitle += album;

                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            trackTitle += artist;

                            if (hasYear)
                            {
                                trackTitle += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            trackTitle += year;
                        }
                    }

                    trackTitle += ")";
                }

                // The URL follows any title text after one space; an item with no title skips this
                // and uses the URL alone below.
                if (item.showsUrl())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += item.url;
                }
            }
            else
            {
                if (item.url != null && item.url.length() > 0)
                    trackTitle = item.url;
                else
                    trackTitle = "";
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Starts or finishes a sound request once write-settings access is settled. The request code
     * and track position are first stored as pending. Without storage permission, the system
     * request is made, preceded by an explanation dialog when Android asks for one, and
     * onRequestPermissionsResult finishes the job. With the permission already granted, setAsSound
     * runs at once and the pending values are cleared.
     */
    private void requestStorageAndSet(int requestSoundType, int requestPosition)
    {
        pendingRequestCode = requestSoundType;
        pendingSoundType = requestPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Now determine if we need to show a dialog that explains why we need
            // the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The OK button requests the permission with pendingRequestCode, which equals
                // requestSoundType, so onRequestPermissionsResult receives the code that picks the
                // sound type.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio265938.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            // Cancel, or any other button, abandons the request, so a later
                            // settings or permission result does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestSoundType);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type. A code outside the three constants
            // does nothing here, but the pending values are still cleared.
            switch (requestSoundType)
            {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                {
                    setAsSound(requestPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                {
                    setAsSound(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_WRITE_STORAGE_ALARM:
                {
                    setAsSound(requestPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Reset pending actions
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.action.LOAD", null, Audio265938.this, Audio265938_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a track info fetch. It clears the task and the pending item at once. Then, on the
     * main thread, it removes the progress dialog, fills the dialog fields from the item and, for
     * live streams, from the fetched metadata, and shows DIALOG_TRACK_INFO so that onPrepareDialog
     * copies them into views. The UI work is posted to the handler, so it runs on the main thread
     * whichever thread the task callback uses.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 meta)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_STATUS);

                    // Without metadata, the title is the item's title alone and the stream section
                    // is blanked, so onPrepareDialog hides it.
                    if (meta == null || meta == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");

                        if (meta.getSongTitle().length() > 0)
                        {
                            // Two line separators leave a blank line between the item title and
                            // the current song title; an empty song title leaves the item title
                            // alone.
                            trackInfoTitle = item.title + separator + separator + meta.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted from a string
                        // resource and joined with the line separator.
                        trackInfoShoutcast =
                                (meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, meta.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, meta.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, meta.bitrate);
                    }

                    // Artist, album and year are reset to empty here, so their sections stay
                    // hidden in the dialog; the description comes straight from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly shown result starts scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current drawable and applies the active colour;
     * SEQUENTIAL and any other value reset the shuffle icon and apply the inactive colour. A
     * missing view, as when the controls were not inflated, is skipped.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both this screen's list and the service's queue, redraws the
     * indicator, stores the mode name and shows the toast if one is given. Our list is reshuffled
     * whenever SHUFFLE is chosen. The queue is reshuffled only when it does not hold the same
     * tracks as our list, or when we have no list at all.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage)
    {
        // Save the new mode to our playlist, to preserve it after it's refreshed from assets
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist queuePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (queuePlaylist != null)
        {
            queuePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle = playlist != null ? !queuePlaylist.hasSameTracks(playlist) : true;

                if (needsShuffle)
                    queuePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by its enum name, and getPlaylistModePref turns it back with valueOf,
        // so renaming a ShuffleMode constant makes older stored values unreadable.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws the repeat button. ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one
     * icon, both in the active colour; OFF and any other value show the repeat icon in the
     * inactive colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorPrimary);
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's list, redraws the indicator, stores
     * the mode name in the preference file and shows the toast when a message is given; the
     * options menu passes null and so shows none.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a confirmation dialog whose OK and Cancel buttons share one click listener, which
     * tells them apart by the button constant; dismissing it with back or an outside touch goes to
     * the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * Shows one of play and pause. Pause appears only when the service reports playing and its
     * queue is this screen's list; play appears otherwise, so playback of another list looks
     * stopped here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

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
            pauseButton = (ImageButton)findViewById(R.id.pause);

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

    /**
     * True for a URL that is non-null and differs from the last one whose metadata fetch failed.
     * For example, after a failed fetch of URL U, isNewHtml(U) stays false until some other URL
     * fails.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks for write-settings access before a sound request. The request is stored as pending and,
     * on OK, the system write-settings screen for this package opens. onActivityResult then checks
     * canWriteSettings again and, if access was granted, continues with requestStorageAndSet using
     * the pending values.
     */
    private void requestWriteSettingsAndSet(int requestSoundType, int requestPosition)
    {
        pendingRequestCode = requestSoundType;
        pendingSoundType = requestPosition;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });

    }

    /**
     * Hands a freshly loaded list to the service while keeping the current track. With no queue,
     * the list simply becomes the queue. A queue that does not match our current list is only
     * replaced when it is the same playlist as the new one; the new list's index is then taken
     * from the queue when that index still points at the playing item, and otherwise found by
     * searching for the playing item, then its URL. The receiver assigns playlist before calling,
     * so newPlaylist and this.playlist are the same object there.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null)
        {
            if (newPlaylist != null)
            {
                Playlist queuePlaylist = audioService.getPlaylist();

                if (queuePlaylist != null)
                {
                    Playlist.prepare();

                    if (!queuePlaylist.matches(this.playlist))
                    {
                        // A queue holding a different playlist is left alone, and the new list is
                        // not attached.
                        if (!queuePlaylist.isSamePlaylist(newPlaylist))
                            return;

                        int queueIndex = queuePlaylist.getCurrentIndex();

                        // The queue's own index is used only when it is set and its item is the
                        // service's current item; otherwise the index is searched for in the new
                        // list.
                        if (queueIndex == -1 || !AudioItem.isSameItem(queuePlaylist.getItem(queueIndex), audioService.getCurrentItem()))
                        {
                            // No track is playing or the playing track does not point the current track
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null)
                            {
                                // Find the track in list
                                queueIndex = newPlaylist.indexOf(currentItem);

                                if (queueIndex == -1)
                                {
                                    // Attempt to find it using the Url
                                    queueIndex = newPlaylist.indexOf(currentItem.url);
                                }
                            }
                            else
                            {
                                queueIndex = -1;
                            }
                        }

                        // Tell the new playlist where it is
                        if (newPlaylist.isValidIndex(queueIndex))
                            newPlaylist.setCurrentIndex(queueIndex);
                    }

                    // The list takes over the service's playback state before it becomes the
                    // queue.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                // Reached whenever the service and list exist, including with no queue, unless the
                // early return above was taken.
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Ignores null and empty messages.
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
     * Computes and applies the control colours. With overrideColor -1, the active colour becomes
     * the primary colour of the toolbar theme, and stays unchanged when that theme attribute is 0;
     * otherwise the override is used. The inactive colour starts equal to the active one and is
     * replaced by the theme's secondary colour when a toolbar theme exists. Play, pause, prev,
     * next, the title and both times get the active colour; the shuffle and repeat indicators get
     * the inactive one.
     */
    private void applyTheme(int overrideColor)
    {
        if (overrideColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
        {
            activeColor = overrideColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the type. It first checks that
     * external storage is mounted, that the index is valid, that the track is not a live stream
     * and, for ringtones only, that the device has a phone radio; each failure shows its own
     * toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        // The save operation below requires that the external storage is available
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (!item.source.isLive())
                    {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone type needs telephony.
                        if (isTelephonyDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent service = new Intent(this, SetRingtoneService.class);

                            service.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(service);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time label lazily and caches it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts playback of a row. The index is set on this screen's list, the list becomes the
     * service's queue with auto-play off, and a play intent carrying the index goes to the
     * service. The adapter lookup only checks that the row exists. With no service reference,
     * nothing is started, although the list's index still moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (AudioItem)(adapter != null ? adapter.getItem(index) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);

                startService(intent);

                // Remove existing title text to display what was set in broadcast
                titleView = null;

                // When not yet bound, the same intent is used to bind; otherwise the seek bar is
                // refreshed for the new track.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getEventCategory()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, and every call in this class passes one of the three types.
     */
    private String getSoundTypeName(int type)
    {
        String soundTypeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundTypeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return soundTypeName;
    }

    /**
     * Records the text in statusText before touching the view, so the text survives a missing
     * title view and is restored on recreation.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and to save it
     * afterwards. The expander-built playlist becomes the manager's current one before the intent
     * is sent, so the manager can find the path, modes and class name there. The result returns as
     * PLAYLIST_EXPANDED, or as an ERROR broadcast, and either one hides the progress shown here.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265938_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = PLAYLIST_KEY;
        expander.expandMode = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistModePref();
        expander.repeatMode = getRepeatModePref();
        expander.className = getClass().getName();

        Audio265938_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
        service.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        service.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
        service.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        service.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);
        showRefreshAction();
    }

    /**
     * Shows the current list. The first time, it creates the adapter with this activity as
     * item-click and context-menu listener; after that it swaps the list into the existing
     * adapter. It then scrolls to the saved row and, if a refresh is pending and the service is
     * bound, decides whether to start the first track.
     */
    void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265938));
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (listAdapter != null)
                    listAdapter.setPlaylist(playlist);
            }

            // Scroll to the last viewed position
            SharedPreferences settings = getPreferences(0);

            if (settings != null)
            {
                int scrollIndex = settings.getInt(SAVED_LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(scrollIndex);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                // If the playlist hasn't changed, only restart it if the service
                // thinks it's stopped.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a stopped service restarts at track 0, a paused service restarts
                // only when its queue is another list, and a playing service is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, which is OFF when none is stored. The stored text must name a
     * RepeatMode constant, because valueOf throws on any other string. The list, the service and
     * OFF are tried in turn only when no preferences object is available.
     */
    private RepeatMode getRepeatModePref()
    {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
            repeatMode = RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));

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

    /**
     * Works like getRepeatModePref for the shuffle mode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getPlaylistModePref()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
            shuffleMode = ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));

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

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's
     * preferences. With a list present, it also stores the playback state name and the current
     * index. It is called from onPause and before a manual refresh, and stores nothing before the
     * layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Use the first completely visible row as the scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(0);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt(SAVED_LIST_INDEX_KEY, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its queue is the same playlist as this screen's; it does
     * not check whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23) on, writing system settings needs the user's explicit grant, which
     * Settings.System.canWrite reports; earlier versions return true here.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * True when the device has a phone radio, or when no TelephonyManager is returned. A device
     * that reports PHONE_TYPE_NONE gets no ringtone entry in the menu, and a toast if a ringtone
     * is requested.
     */
    private boolean isTelephonyDevice()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Delegates to the shared ParentChecker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio265938_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the menu has not
     * been built yet, the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and clears any deferred request, so a
     * later menu rebuild does not show progress again.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /** The track info dialog opens scrolled to the top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Syncs the seek bar with the service. The bar is looked up afresh on each call and enabled
     * only when the service's queue is this screen's list. Its maximum, position, the time labels
     * and, if no title view is cached, the title then come from the service. While the service
     * plays, the one-second progress poll starts. The installed listener seeks only while the
     * queue is still this list.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                        setTitleText(audioService.getTrackTitle());

                    int position = audioService.getPosition();

                    // A position of -1 means the service has none yet; the bar and label then show
                    // zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Schedules the first tick of progressUpdater, which keeps reposting
                        // itself while the service plays.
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by code arrives with fromUser false
                        // and is not sent back to the service. The time label follows a drag even
                        // when the queue is another list.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second, updating the bar and the current time. It reposts
     * itself only while the service is playing, so pausing or stopping ends the chain; onStop
     * clears seekBar, which ends it too.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Saves this screen's list through the playlist manager. The list becomes the manager's
     * current playlist before the SAVE intent is sent, so the manager writes this object to
     * PLAYLIST_FILENAME; the PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist()
    {
        Intent service = new Intent("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.action.SAVE", null, Audio265938.this, Audio265938_PlaylistManager.class);

        service.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio265938_PlaylistManager.setCurrentPlaylist(playlist);

        startService(service);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch of -1 means none, and the control bar background stays as it is; the colours are
     * applied either way, with overrideColor passed on to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overrideColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(overrideColor);
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            getEventCategory();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Every entry carries the row position as its item id and the
     * action as its group id. The header shows the track title, and the ringtone entry needs both
     * its switch and a phone radio.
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
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                if (isTelephonyDevice())
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the write-settings result is handled. With access now granted, the pending request
     * moves on to the storage permission step; without it, the request is dropped. The superclass
     * sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
            {
                boolean hasPermission = canWriteSettings();

                if (hasPermission)
                {
                    if (pendingRequestCode != -1 && pendingSoundType != -1)
                    {
                        requestStorageAndSet(pendingRequestCode, pendingSoundType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control bar buttons. Play makes this list the queue and starts its current index; pause and
     * stop are forwarded to the service. Prev and next go to the service only when its queue is
     * this list; otherwise they move this list's index and redraw the rows without playing.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no list, the service is told to play index 0.
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Only a stored SEQUENTIAL mode counts as off, so any other mode turns shuffle off
                // on a tap.
                if (getPlaylistModePref() == ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatModePref();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        // The item id is the playlist position given in onCreateItemContextMenu; -1 marks items
        // that belong to the base activity.
        int position = menuItem.getItemId();

        if (position != -1)
        {
            switch (menuItem.getGroupId())
            {
                case GROUP_RINGTONE:
                {
                    if (ringtoneEnabled)
                    {
                        // Ringtone, notification and alarm entries follow one chain:
                        // write-settings access is requested first when it is missing, then
                        // requestStorageAndSet handles the storage permission before setAsSound
                        // runs, with the row position carried as the pending value through each
                        // step.
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                }

                case GROUP_NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                case GROUP_ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(REQUEST_WRITE_STORAGE_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_WRITE_STORAGE_ALARM, position);
                        }
                    }
                    break;
                }

                case GROUP_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent share = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);

                            if (item != null)
                            {
                                String description = getListeningText(item);

                                // getListeningText returns the bare listening_to text when the
                                // item has neither a title nor a URL; the default share text from
                                // ShareTextHelper is used in that case.
                                if (description.length() == 0 || description.equals(getString(R.string.listening_to, "")))
                                {
                                    // Fall back to the default sharing-text
                                    description = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, shareIconId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;
                }

                case GROUP_DOWNLOAD_ONLY:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        // Only downloadable tracks that are not live streams are downloaded. With
                        // the cache service bound, the call goes straight to it; otherwise a
                        // DOWNLOAD intent carries the URL and the AUTOPLAY flag, which is false
                        // here and true for GROUP_DOWNLOAD_AND_PLAY.
                        if (item != null && item.isDownloadable() && !item.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.url, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                case GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.url, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            getEventCategory();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent route here.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }

                case GROUP_DELETE_CACHED:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(item.url);
                            }
                            else
                            {
                                // Without a bound cache service, the deletion goes out as a DELETE
                                // intent carrying the URL.
                                Intent deleteIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item.url);

                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                case GROUP_PLAY:
                {
                    playTrack(position);

                    getEventCategory();
                    getActivityTitleForAnalytics();
                    break;
                }

                case GROUP_RESUME:
                {
                    playTrack(position);

                    getEventCategory();
                    getActivityTitleForAnalytics();
                    break;
                }

                case GROUP_RESTART_IF_PLAYING:
                {
                    // For the service's current track in this list, the service seeks to 0 and the
                    // cached position is reset. For any other row, only the cached position is
                    // reset, and only when the cache service is bound. The rows are redrawn
                    // whenever something was reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            String sourceUrl = playlist.getUrl(position);

                            if (cacheService != null)
                                cacheService.setPosition(sourceUrl, 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            boolean handledLocal = false;

                            if (cacheService != null)
                            {
                                String sourceUrl = playlist.getUrl(position);

                                cacheService.setPosition(sourceUrl, 0);
                                handledLocal = true;
                            }

                            if (handledLocal)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case GROUP_STOP_IF_PLAYING:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Stop and pause act only when the row is the service's current track in
                        // this same list; other rows are ignored.
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case GROUP_PAUSE_IF_PLAYING:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            item.source.isLive();

                            // The status dialog fetches the track info and then shows it
                            pendingTrackItem = item;
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch.
                            showDialog(DIALOG_STATUS);
                        }
                    }

                    break;
                }

                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the screen. It inflates the control bar into its ViewStub, wires the buttons,
     * prepares the list, restores the saved dialog and refresh state, and then chooses how to
     * obtain the playlist. When the manager is not already loading, an expandable list is loaded
     * through the manager and any other list is built here from resources and shown at once. While
     * a load is running, only the flags and the progress are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265938_activity_title);

        // Inflate the controls if the root layout allows it
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated control bar keeps the id set in its own layout
            // instead of taking the stub's.
            stub.setInflatedId(-1);

            View view = stub.inflate();

            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isPlaying = false;

        if (savedInstanceState != null)
        {
            // These keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a track info dialog was open or being fetched; the load below then uses a
            // maximum age of 0.
            isPlaying = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTitleText(statusText);

            // Restoring these lets the first menu build after recreation show the refresh item and
            // its progress again.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so no automatic first-track start is pending.
        refreshPending = false;

        // A load that is already running, such as one started by an earlier instance, is not
        // started again.
        if (!Audio265938_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);

            if (playlistExpandable)
            {
                refreshActionPending = true;

                // Load the saved playlist; force a reload while track info is being shown or fetched
                loadPlaylistIfStale(isPlaying ? 0 : DEFAULT_MAX_PLAYLIST_AGE);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = PLAYLIST_KEY;

                // The modes and class name are set on the expander that withResources returns, and
                // that one builds the list.
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);

                trackExpander.expandMode = PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistModePref();
                trackExpander.repeatMode = getRepeatModePref();
                trackExpander.className = getClass().getName();

                playlist = trackExpander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Without saved state, the expandable flag is worked out again; with saved state,
                // the restored value is kept.
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
                refreshActionPending = playlistExpandable;
            }

            // An expansion already in progress shows its progress right away.
            if (Audio265938_PlaylistManager.isExpanding(this))
                showRefreshAction();

        }

        // Allow the user to set the volume using the hardware controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // Runs after the controls are inflated, so the tint reaches them.
        applyTheme(-1);
    }

    /**
     * Creates the two track info dialogs. The info dialog inflates audio_track_info into
     * trackInfoView, which onPrepareDialog fills, and clears showingTrackInfo on OK or cancel so a
     * recreation does not treat it as open. The status dialog is an indeterminate progress dialog
     * whose cancel stops the running fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

                break;
            }

            case DIALOG_STATUS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed dialog, so the activity does not
                            // restore it after a configuration change.
                            removeDialog(DIALOG_STATUS);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share item is shown as a toolbar icon or removed, according
     * to shareMenuVisible. The refresh item is kept and remembered only when refreshActionPending
     * is set, and a progress request made before the menu existed is replayed then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshActionPending)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the track info fetch and drops the pending item and the service reference; unbinding
     * and receiver removal already happen in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stop all background tasks
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handles options menu actions. The shuffle items leave handled false, so they also reach the
     * superclass; the repeat items count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                handled = true;

                // This action only shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                handled = true;

                // The scroll row is stored before the list is rebuilt, so refreshList can scroll
                // back to it.
                savePlaybackState();

                expandPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.repeat_mode_off:
            {
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                break;
            }

            case R.id.repeat_mode_single:
            {
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                break;
            }

            case R.id.repeat_mode_all:
            {
                handled = playlist != null;
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                break;
            }

            case R.id.share:
            {
                handled = true;
                Intent intent = null;
                String text = "";

                // The share text comes from the service's track title, unless that is the no_track
                // text, plus the item URL when the item shows it. Without a loaded service track,
                // it comes from this list's current item, and when that yields nothing the default
                // text is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.url;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                        text = getListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0 || text.equals(getString(R.string.listening_to, "")))
                {
                    // Fall back to the default text
                    text = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, shareIconId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                handled = false;
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                handled = false;
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
            {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and the playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current playback state, if there's any
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs before each showing. For track info, the artist, album, year, stream
     * status and description each show their heading, divider line and text only when non-empty,
     * and the title falls back to track_has_no_title. For the status dialog, it starts the fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Restore the saved scroll position once the view is laid out
                                final Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };

                                scrollView.post(runnable);
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Chooses the fetch by kind of item. A live stream gets a MetadataTask unless its URL
            // failed before, in which case the empty result is shown at once. An asset gets an
            // AssetTrackInfoTask on its file descriptor, and anything else gets a
            // RemoteTrackInfoTask on its URL. With no pending item, the dialog is removed by a
            // posted call once this method has returned.
            case DIALOG_STATUS:
            {
                final AudioItem item = pendingTrackItem;

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // Skip fetching when this url failed before
                        final String html = item.url;

                        if (isNewHtml(html))
                        {
                            pendingTrackItem = item;

                            TaskCallback<TrackInfo2> callback = new TaskCallback<TrackInfo2>()
                            {
                                @Override
                                public void onTaskComplete(TrackInfo2 meta)
                                {
                                    // A null or empty result records the url, so the next request
                                    // for it skips the network fetch.
                                    if (meta == null || meta == TrackInfo2.empty())
                                        lastBadHtml = html;

                                    showTrackInfo(item, meta);
                                }
                            };

                            MetadataTask fetchTask = new MetadataTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{html});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;

                        // Tag results go to Audio265938_TrackInfoLoadedCallback instead of
                        // showTrackInfo, so the task and pending item are cleared here first.
                        TaskCallback<AudioItem> callback = new TaskCallback<AudioItem>()
                        {
                            @Override
                            public void onTaskComplete(AudioItem meta)
                            {
                                // The tags are shown by the screen's track info listener.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                new Audio265938_TrackInfoLoadedCallback(Audio265938.this, item).onTaskComplete(meta);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;

                            try
                            {
                                AssetManager assets = getAssets();
                                String assetUrl = item.url;

                                // Prefix the playlist folder, if any
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "music" and URL "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder leaves the URL as it is.
                                if (folder != null && ! "".equals(folder))
                                {
                                    assetUrl = folder + "/" + assetUrl;
                                }

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch below then shows empty info instead.
                                assetTask.execute(new AssetFileDescriptor[]{assets.openFd(assetUrl)});
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_STATUS);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu items that match the stored shuffle and
     * repeat modes. Any shuffle mode other than SEQUENTIAL checks the on item, and an unknown
     * repeat value checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the checked mode item
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                ShuffleMode shuffleMode = getPlaylistModePref();
                int modeId = shuffleMode != ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;

                MenuItem item = submenu.findItem(modeId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                RepeatMode repeatMode = getRepeatModePref();
                int modeId;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }

                    case OFF:
                    {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }

                    default:
                    {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = submenu.findItem(modeId);

                if (item != null)
                    item.setChecked(true);

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. When it is granted, the sound type follows from the
     * request code and the track position comes from pendingSoundType. An empty result array,
     * meaning a cancelled request, or a denial does nothing, and the pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_STORAGE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset pending actions
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Refreshes only expandable lists on return, and resumes ads only in that case. After an
     * expansion the list is expanded again; after a save, a load is requested with the default
     * maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus loadStatus = Audio265938_PlaylistManager.getLoadStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (loadStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(DEFAULT_MAX_PLAYLIST_AGE);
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

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back under the same keys. The scroll
     * offset is read from the live dialog view only while track info is shown; otherwise it is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshActionPending);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service, sending the START action with player type 0, and registers the
     * three receivers, each only when not already bound, binding or registered; it then syncs the
     * seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Bind to the audio service
            Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, Audio265938.this, AudioService.class);

            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Gives up what onStart acquired. It saves an expandable list unless a save is already
     * running, cancels the cache sync, and unbinds when bound or binding. It unregisters each
     * receiver and sets it to null so onStart registers anew, drops cached views, which ends the
     * progress poll, and hides the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist before giving up control
        if (playlistExpandable)
        {
            if (!Audio265938_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens while bound or binding; both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);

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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles cache entries with the playlist and the service off the main thread and returns
     * whether any entry changed; onPostExecute then redraws the rows. It reads the screen's state
     * through its activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio265938 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refresh;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean deleteUnused = CacheSettings.isDownloadCheckEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the queue is another list, the comparison item is AudioItem.empty().
                    // The state update further down also requires samePlaylist, so it does not run
                    // in that case.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    refresh = false;

                    for (int index = 0; index < itemCount && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.url;
                            boolean currentTrack = item.isSameTrack(serviceItem);

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                // cached is true only when the download check setting is on, the
                                // URL is non-empty and its cache file exists; a downloaded entry
                                // whose cached value is false is marked as not downloaded.
                                boolean cached = deleteUnused && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();

                                // Downloaded entries whose file is gone are marked as not downloaded
                                if (downloaded && !cached)
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Only auto-download stuff if that's what the user asked for
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Download only tracks with urls that we can download
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // Only update the playing state if the tracks match
                            if (samePlaylist && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // The current track is marked STREAMING or PLAYING according
                                    // to how the service plays it, or PAUSED; a stopped service
                                    // leaves the mark unchanged.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service reference, only the downloaded flags are checked, using
                    // the same file test as above.
                    int itemCount = activity.playlist.size();
                    refresh = false;

                    for (int index = 0; index < itemCount && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.url;

                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(deleteUnused && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists()))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }

                refresh = false;
            }

            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
    
    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the stored repeat and shuffle modes, attach it to the service, and redraw
     * the rows and indicators. LOADED also saves the list and refreshes the seek bar and blinking,
     * while EXPANDED hides the refresh progress. NOT_LOADED starts an expansion, and an ERROR
     * carrying ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service when its current one matches ours
                boolean compatible = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save shuffle and repeat mode
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getPlaylistModePref();

                Playlist myPlayList = Audio265938_PlaylistManager.getCurrentPlaylist();

                // When the manager has no current playlist, the old list stays and nothing else
                // happens.
                if (myPlayList != null)
                {
                    // Replace the old one, we might have updated it!
                    playlist = myPlayList;

                    // Preserve player state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    // Save the latest list
                    savePlaylist();

                    if (compatible)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only hand the new playlist to the service when its current one matches ours
                boolean compatible = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save shuffle and repeat mode
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getPlaylistModePref();

                Playlist myPlayList = Audio265938_PlaylistManager.getCurrentPlaylist();

                if (myPlayList != null)
                {
                    // Replace the old one, we might have updated it!
                    playlist = myPlayList;

                    // Preserve player state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (compatible)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app748421.Audio265938.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message  = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");

                if (message != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // on any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, and ignores all of them unless the service's
     * queue is this screen's list. State changes update the buttons, blinking, seek bar and title
     * and then redraw the rows. Position changes move the bar, now-playing text sets the title,
     * and an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying())
            {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name; valueOf throws on anything
                    // else, including a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        case Preparing:
                        {
                            // A track is about to start playing but needs preparations
                            // like buffering, caching, etc.
                            if (audioService != null)
                                setTitleText(audioService.getTrackTitle());

                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null)
                            {
                                // Make sure it is visible
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Preparing resets the bar and the time, so the previous track's
                            // position does not linger.
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;
                        }

                        case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null)
                            {
                                // Make sure it is visible
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the status line unless it shows the "no track" text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }

                            break;
                        }

                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null)
                            {
                                // Make sure it is visible
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            // Make the time blink
                            if (blinkTask != null)
                                blinkTask.start();

                            break;
                        }

                        default:
                        {
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");

                    if (nowPlayingText != null && nowPlayingText.length() != 0)
                    {
                        // While stopped, blank the text unless the status shows the "no track" text
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                    else
                    {
                        // If nothing given, use the "no track" text
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTitleText(nowPlayingText);
                }
                else if (!"com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
