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

public class Audio265946 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO (3) is the progress dialog shown while a lookup runs, and its
     * callbacks remove it and then open this one with the gathered text.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the title, the
     * refresh indicator state and any open or pending track info dialog survive recreation such as
     * a rotation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Showing this dialog starts the lookup, because onPrepareDialog reads pendingTrackInfoItem
     * and launches the matching task; callers must set that field before showDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String AUDIO_TYPE = "Audio";
    /**
     * The three action codes double as permission request codes: they are stored in
     * pendingRequestCode, passed to requestPermissions and switched on in
     * onRequestPermissionsResult and requestStoragePermissionFor. They must stay distinct from
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which returns through onActivityResult.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult only reacts to this
     * value and then continues the pending ringtone action.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * onContextItemSelected switches on these group ids and treats the menu item id as the track
     * index. onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and
     * share groups; the other groups are handled if a menu item carries them.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_STREAM = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_JUST_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DEL_FLAGS = 19;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the stopped-state
     * handlers compare it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoadTask cacheLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Passed to ShareTextHelper.getDefaultText whenever no description can be built from a track,
     * both in the share menu item and in the per-track share entry.
     */
    int shareIndex = -1;

    private static boolean cachedFlag = true;

    /**
     * Inflated once when the track info dialog is first created; onPrepareDialog fills its text
     * views on each show and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is restored from the bundle after
     * rotation and reset to 0 whenever fresh info is loaded, so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's content. They are set by showTrackInfo or the
     * tag-reading callback, saved to the bundle, and each empty or null one hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup that is running, if any. The progress dialog's cancel handler and onDestroy
     * cancel it, and every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is requested. It must be set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * since onPrepareDialog reads it to choose a task; it is saved to the bundle so a lookup
     * pending during rotation restarts.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Url whose live metadata lookup last came back empty; hasNewHtml compares against it to skip
     * asking the same url again. It is volatile because the task callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; while it is null,
     * startRefreshIndicator only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh indicator request made before the menu existed. onCreateOptionsMenu honours it,
     * and it is saved to the bundle so the indicator comes back after rotation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True when the track list comes through Audio265946_PlaylistManager instead of straight from
     * the resource arrays. It gates the save in onStop and the reload or re-expansion in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first hand-off of the playlist to the service plays track 0, in
     * onServiceConnected or updateTrackList, and the flag is then cleared so this happens once.
     */
    private boolean expandPlaylist;
    private boolean active;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A ringtone, notification or alarm action waiting on a permission, as request code and track
     * index, with -1 meaning nothing is pending. Every decline, cancel and permission result
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Accent used for the play, pause, previous and next icons, the title and the time texts;
     * applyColorScheme overwrites it in onCreate and again when the toolbar swatch is ready.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarSwatch;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds if either is set, so
     * a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and the handling of those entries in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * On connection the activity takes the service, refreshes the seek bar and blinking,
     * reconciles its playlist with the service's, and refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, so the cast holds only while
            // audioConnection is bound to a service that returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // share the playlist with the audio service
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that is the same playlist, the
                // activity adopts the service's instance, so both see one current index and
                // playback state. A different playlist in the service is left alone; an empty or
                // missing one is replaced by the activity's own.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Plays the first track once the service is reachable, when a playlist expansion
                // asked for autoplay.
                if (expandPlaylist) {
                    playTrack(0);
                    expandPlaylist = false;
                }
            }

            // The indicators are re-read from preferences here because the service may have
            // changed modes while the activity was unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cache service keeps one cache file per screen, chosen by name here as soon as it
            // connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio265946_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    // toggles the visibility of the current time while playback is paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips blinkVisible, so the time alternates between shown and hidden.
                // blinkVisible starts false, so the first tick hides the time and the second shows
                // it again.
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
     * Declared after blinkTask, but it is read only when the blink runnable runs, which is after
     * construction, so the field order does not matter.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; background task callbacks post through it before touching views or
     * dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotationIndex = -1;

    /**
     * Builds "title (artist, album, year) url" from only the parts present. For example, title
     * "Song", artist "Band", year "1999" and url "s.mp3" give "Song (Band, 1999) s.mp3". Without a
     * title only the url is used, and with neither the description is empty. A non-empty result is
     * formatted through R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                text += title;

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
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The url is added only when the item says it shows its url. Untitled items use
                // the url in the other branch whatever that flag says.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else {
                // Without a title the url alone is the text; for example, url "s.mp3" gives
                // "s.mp3" before formatting.
                String url = item.url;

                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // R.string.listening_to takes the built text as its format argument; an empty text skips
        // formatting so callers can swap in a default.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the action and track so the permission callback can resume them. If
     * WRITE_EXTERNAL_STORAGE is already granted, it runs setAsRingtone at once with the matching
     * RingtoneManager type and clears the pending values. Otherwise it shows a rationale dialog
     * whose OK button requests the permission, or requests it directly, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void requestStoragePermissionFor(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which holds the
                                        // requestCode passed in unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio265946.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // cancel was clicked
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        // unknown button
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // the permission has been granted. proceed as usual.
            switch (requestCode) {
                // A request code other than the three known ones does nothing here, but the
                // pending values are still cleared below.
                case SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset the request code and track index
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts in setAsRingtone.
     * Any other type throws IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";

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

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone is not being set on a device without
     * telephony. Each failed check shows its own toast. On success, SetRingtoneService receives
     * the item, the playlist folder and the type and does the work; its broadcasts are registered
     * for in onStart.
     */
    private void setAsRingtone(int trackIndex, int type) {
        boolean externalStorageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageReady) {
            if (playlist != null) {
                // An index outside the playlist yields a null item and the "could not get selected
                // item" toast instead of an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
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
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track current in the local playlist, looks up the item through the adapter, hands
     * the playlist to the service and sends the play action with TRACK_INDEX. Without an adapter
     * row or a service, only the current index moves. When the service is not yet bound, the same
     * intent is used to bind it, and onServiceConnected refreshes the seek bar once the connection
     * arrives.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The index is an adapter position, so it must match the playlist order the adapter is
        // showing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);
            startService(intent);

            // the title view is looked up again when the next title is set
            titleView = null;

            // Binding with the play intent lets the connection callback update the seek bar; when
            // already bound, the seek bar is refreshed straight away instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as context, item click listener
     * and context menu listener; later calls only swap in the current playlist. It then scrolls
     * back to the position saveListState stored under "listIndex", which defaults to 0.
     */
    void updateTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio265946);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int topIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }

            // For an expansion that asked for autoplay, track 0 starts only when the service is
            // stopped, or paused on a different playlist; a pause on this same playlist is left as
            // it is. The flag is cleared either way.
            if (expandPlaylist && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                expandPlaylist = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the preferences file shared with the shuffle mode, defaulting to OFF.
     * valueOf either returns a constant or throws on an unknown name, so the fallback chain below
     * runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * name with commit, which writes synchronously. Menu callers pass a null message to stay
     * silent, while the toolbar buttons pass a confirmation text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the toolbar color, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS shows the plain icon, both in the accent color; any other value is treated
     * like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(colorPrimary);
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as getRepeatMode, using the PLAYLIST_MODE key with a SEQUENTIAL default; an
     * unknown stored name makes valueOf throw, and the fallbacks apply only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sorted = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String sortedName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            sorted = Playlist.ShuffleMode.valueOf(sortedName);
        }

        if (sorted == null) {
            if (playlist != null) {
                sorted = playlist.shuffleMode;
            } else if (audioService != null) {
                sorted = audioService.getShuffleMode();
            } else {
                sorted = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sorted;
    }

    /**
     * Turning shuffle on reorders the local playlist immediately; turning it off only changes the
     * mode and reorders nothing here. The service's playlist gets the same mode and is shuffled as
     * well.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;

            // The service playlist is shuffled only when there is no local playlist or it does not
            // have the same tracks as the local one, so a list already shuffled above is not
            // shuffled a second time.
            if (p.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !p.hasSameTracks(playlist))) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other value reset the icon and tint it with the toolbar color. SHUFFLE
     * only switches the tint to the accent color and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Clears the pending lookup at once, since this may run from a task callback, and then posts
     * the dialog work to the handler so removeDialog and showDialog run on the UI thread. It is
     * used for live streams and as the title-only fallback when an asset cannot be opened.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 shoutcast) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null or the shared empty instance, compared by reference, means there is no
                    // stream metadata: only the item title is shown, and the empty status block
                    // hides its section.
                    if (shoutcast == null || shoutcast == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The song title follows the item title after a blank line; for example,
                        // item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        String crlf = System.getProperty("line.separator");

                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf +
                                    shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream status block: online or offline, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = (shoutcast.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                crlf +
                                getString(R.string.metadata_current_listeners,
                                        shoutcast.currentListeners, shoutcast.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }

                    // Streams carry no artist, album or year tags, so those sections are emptied
                    // and therefore hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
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
     * Stores the first fully visible row, with -1 (no such row) becoming 0, plus the playback
     * state name and current index, in this activity's private preferences. updateTrackList reads
     * "listIndex" back; this runs in onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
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
     * Before API 23 the write-settings permission needs no runtime grant, so the check passes;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending action and asks for confirmation. OK opens the system screen that
     * manages write-settings access for this package. onActivityResult, with code 50, re-checks
     * the permission and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel was clicked
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                // unknown button
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True only when the service holds the same playlist as this screen. Seek bar updates,
     * broadcast handling and the play or pause button state depend on it, so events about another
     * playlist are ignored.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service, a non-empty url and an existing file at the path the cache
     * service gives for that url.
     */
    private boolean isCachedFileAvailable(String trackUrl) {
        return cacheService != null && trackUrl != null && trackUrl.length() > 0
                && new File(cacheService.getFilePath(trackUrl)).exists();
    }

    // hands a freshly loaded playlist to the audio service, keeping the current track if it is still there
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist, the new playlist is simply handed over. Otherwise, if the
        // service playlist is neither the screen's current object nor the same playlist as the new
        // one, the method returns and the service keeps what it is playing. For the same playlist,
        // it carries the current track over, copies the playback state, and then hands the new
        // list to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();

                // A service playlist that matches the screen's own current playlist skips the
                // index transfer, and only the playback state is copied.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept when it points at the service's current
                    // item. Otherwise the item is searched for in the new list, first as an item
                    // and then by url. For example, if the current item moved from position 3 to 5
                    // in the new list, indexOf finds 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied; -1, when the track is not found, leaves the
                    // new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved json, accepting a copy no older than
     * maxAgeMillisecs; 86400000 is 24 hours and 0 is the value onCreate passes when restoring
     * track info. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.action.LOAD",
                null, this, Audio265946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                "Audio265946_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null url that differs from the last url that gave no metadata. For example,
     * lastBadHtml "x" and url "x" give false, so the info is shown without asking again.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * statusText is recorded even when the view is missing. The view reference is cached, and
     * playTrack and onStop clear it so the next call looks it up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The current time view is cached on first use and also toggled by the blink runnable and
     * stopBlinking.
     */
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

    /**
     * Makes the time visible again after stopping, because the blink could have stopped on a
     * hidden phase.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Used when playback stops; "0:00" matches what updateSeekBar shows for an unknown position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again on every call because onStop clears it. It is enabled only while
     * the service plays this playlist: the maximum becomes the duration and the progress the
     * position, with -1 (unknown) shown as 0 and "0:00". While playing, it schedules
     * progressUpdater a second later and installs a listener that seeks when the user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when no title view is cached,
                    // which is the case right after playTrack or onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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

                    // Each call that finds the service playing posts one progressUpdater run; the
                    // runnable reposts itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this playlist is the one playing;
                // progress changes made by code move neither the service nor the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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

                // The play and pause buttons are synced here too, since this runs on connect, on
                // start and on the Playing broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes the seek bar and time every 1000 ms and stops rescheduling itself once the service
     * is no longer playing; Playing broadcasts and updateSeekBar start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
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

    /**
     * The menu item may not exist yet, because the options menu is created after onCreate, so the
     * request is remembered and onCreateOptionsMenu starts the indicator.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu creation does not
     * start the indicator.
     */
    void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /** The track info dialog's views are filled when it is prepared; they open at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * its playlist is this one; for example, while another playlist plays, the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playNotPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playNotPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playNotPause ? View.VISIBLE : View.GONE);
        }
    }

    private void applyColorScheme(int textColor) {
        // -1 means no app color was supplied, so the accent comes from the primary color of the
        // toolbar theme; if that theme attribute is missing (0), the accent keeps its previous
        // value.
        if (textColor == -1) {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                Context themed = ThemeUtils.getThemedContext(this, style);
                accentColor = ThemeUtils.getPrimaryColor(themed);
            }
        } else {
            accentColor = textColor;
        }

        // The toolbar color starts as the accent and becomes the theme's secondary color when a
        // toolbar theme exists; the shuffle and repeat indicators use it when inactive.
        toolbarColor = accentColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            Context themed = ThemeUtils.getThemedContext(this, style);
            toolbarColor = ThemeUtils.getSecondaryColor(themed, accentColor);
        }

        // Playback controls, title and times take the accent color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in the toolbar color here; updateShuffleIndicator and
        // updateRepeatIndicator later give the active modes the accent color.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the json afterwards. The reply comes as PLAYLIST_EXPANDED or ERROR, and both paths stop the
     * refresh indicator started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio265946_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(Audio265946.this);
        playlistExpander.path = "Audio265946/playlist_748421_540217_265946";
        playlistExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = Audio265946.this.getClass().getName();

        // The expander's playlist, carrying the stored modes and this class name, is handed over
        // through a static setter before the service is started, so it must be set first.
        Audio265946_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio265946_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio265946_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio265946_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio265946_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                "Audio265946_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Hands the current playlist to the manager through its static setter and then asks for a save
     * to the json; the static must be set before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.action.SAVE",
                null, this, Audio265946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                "Audio265946_playlist.json");

        Audio265946_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled. If access was granted and an action
        // is pending, it continues with the storage permission request; otherwise the pending
        // action is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Hands the local playlist to the service and plays its current track, or track 0
                // without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn, so the
                // highlighted row changes without starting playback.
                case R.id.prev:
                    if (playlist != null) {
                        if (isPlayingPlaylist()) {
                            startService(new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass()));
                        } else {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (playlist != null) {
                        if (isPlayingPlaylist()) {
                            startService(new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass()));
                        } else {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between the two shuffle modes according to the stored mode, with a
                // confirmation toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatMode();

                    switch (repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265946_activity_title);
    }

    /**
     * Inflates the music controls, wires the buttons to onClick and sets up the list. It restores
     * saved state, then either builds the playlist from resources or asks the playlist manager for
     * it, and finally attaches the ad layout, records the rotation and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265946_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of
            // receiving one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();

            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // attach the listeners for the control buttons.
        if (playButton == null) {
            // The buttons are found once here and wired to onClick, which switches on the view id.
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

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // The list must exist before updateTrackList runs below, since that method sets its
        // adapter and scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean onSameTrack = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup that was pending, or an info dialog that was open, counts as staying on the
            // same track; in that case the playlist is loaded with a max age of 0 below.
            onSameTrack = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        expandPlaylist = false;

        // If the manager is not already loading, an expandable playlist is requested from it and
        // any other playlist is built at once from the resource arrays. While it is loading, for
        // example after a recreation during a load, the pending broadcast will deliver the
        // playlist; the flags are only recomputed on a fresh start, and the indicator comes back
        // if an expansion is running.
        if (!Audio265946_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio265946_track_types, R.array.Audio265946_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // On a fresh start without track info state this passes 86400000 ms, so a saved
                // playlist up to a day old is reused.
                loadPlaylist(onSameTrack || showingTrackInfo ? 0L : 86400000L);
            } else {
                // The direct path applies the stored shuffle and repeat modes and shows the list
                // at once, without a broadcast.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio265946/playlist_748421_540217_265946";
                playlistExpander = playlistExpander.withResources(this,
                        R.array.Audio265946_track_files,
                        R.array.Audio265946_track_titles,
                        R.array.Audio265946_track_descriptions,
                        R.array.Audio265946_track_types);
                playlistExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = Audio265946.this.getClass().getName();
                playlist = playlistExpander.build();

                updateTrackList();
            }
        } else {
            // The flags are recomputed only on a fresh start, since a restored bundle already
            // carries them.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio265946_track_types, R.array.Audio265946_track_files);
                playlistIsExpandable = needRefreshAction;
            }
            if (Audio265946_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            // Attaches ads to the content layout.
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.attach(this, adLayout);
        }
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                lastRotationIndex = display.getRotation();
            }
        }
        // -1 makes applyColorScheme take the accent from the theme until onToolbarSwatchReady
        // supplies an app color.
        applyColorScheme(-1);
    }

    /**
     * Saves the track info state, the refresh flags and the title so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog d;

        switch (dialog) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because AlertDialog hosts it. This runs once per
                // managed dialog, and onPrepareDialog refreshes the content on every show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The progress dialog is only a shell; onPrepareDialog starts the work each time it is
            // shown.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and clears the pending item so no info
                        // dialog follows; with no task it does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                d = progress;
                break;

            default:
                d = super.onCreateDialog(dialog);
                break;
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog d) {
        super.onPrepareDialog(dialog, d);

        switch (dialog) {
            case DIALOG_TRACK_INFO:
                // Fills the title, artist, album, year, stream status and description sections
                // from the trackInfo fields, hiding each section whose text is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title shows a placeholder instead of leaving the title empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; it happens only when a
                                // description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Showing the progress dialog starts the lookup here. Live streams ask for stream
                // metadata unless their url last gave none; files read their tags from an asset or
                // a remote url. With no pending item, the dialog is simply removed.
                AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        // A url that last returned no metadata skips the network request and shows
                        // title-only info at once.
                        if (hasNewHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            final AudioItem finalItem = item;
                            TaskCallback<TrackInfo2> listener =
                                    new TaskCallback<TrackInfo2>() {
                                        public void onRemoteTrackInfoGotHtml(String html) {
                                            lastBadHtml = html;
                                            showTrackInfo(finalItem, TrackInfo2.empty());
                                        }

                                        @Override
                                        public void onTaskComplete(TrackInfo2 shoutcast) {
                                            // An empty result records the url so the next request
                                            // for it skips the request; a real result clears the
                                            // record.
                                            lastBadHtml = (shoutcast == null || shoutcast == TrackInfo2.empty()) ? finalItem.url : null;
                                            showTrackInfo(finalItem, shoutcast);
                                        }

                                        // An error clears the record, so the next request for this
                                        // stream tries again.
                                        public void onRemoteTrackInfoError(String html) {
                                            lastBadHtml = null;
                                            showTrackInfo(finalItem, TrackInfo2.empty());
                                        }

                                        // A cancelled task removes the progress dialog and leaves
                                        // no pending lookup.
                                        public void onRemoteTrackInfoTaskCancelled() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;
                                        }
                                    };

                            MetadataTask remoteTask = new MetadataTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live tracks read their tags in a background task; the callbacks
                        // below convert the result into the info dialog.
                        pendingTrackInfoItem = item;
                        final AudioItem finalItem = item;
                        TaskCallback<AudioItem> listener = new TaskCallback<AudioItem>() {
                            @Override
                            public void onTaskComplete(AudioItem info) {
                                // A failed lookup gives no tags.
                                if (info == null) {
                                    // A null result goes through the error path with no message:
                                    // the progress dialog closes, no toast is shown and no info
                                    // dialog opens.
                                    onTrackInfoError(null);
                                } else {
                                    onTrackInfoRead(info.title, info.album, info.artist, info.year, info.description);
                                }
                            }

                            public void onTrackInfoRead(String title, String album, String artist, String year,
                                                        String description) {
                                lastBadHtml = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The task callback may arrive off the UI thread, so
                                            // dialog and field updates run inside the handler
                                            // post.
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingTrackInfoItem = null;
                                            trackInfoTask = null;

                                            // When the tags carry no title, the playlist item's
                                            // title is used.
                                            trackInfoTitle = title != null ? title : finalItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            // Closes the progress dialog and clears the task state; a toast is
                            // posted only for a non-empty message.
                            public void onTrackInfoError(String message) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                lastBadHtml = null;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (message != null && message.length() > 0 && handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio265946.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            public void onTrackInfoTaskCancelled() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                            }
                        };

                        // Tracks shipped as assets are read through a file descriptor from the
                        // asset manager; all others are fetched by url.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String trackUrl = item.url;
                                // Asset tracks are opened relative to the playlist folder, e.g.
                                // folder "music" and url "a.mp3" open "music/a.mp3". A null or
                                // empty folder uses the url as is.
                                String folder = (playlist != null) ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    trackUrl = folder + "/" + trackUrl;
                                }

                                // openFd throws IOException when the asset can't be opened; the
                                // catch then shows title-only info instead of leaving the progress
                                // dialog up.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(finalItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean handled = false;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action either always shows as an icon or is removed from the menu.
        if (showShareAction) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a refresh indicator requested
        // before the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that do not set handled are also passed to the superclass below.
        boolean handled = false;

        switch (item.getItemId()) {
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items count as handled only when a playlist exists; otherwise the
            // superclass gets them.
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

            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position first, so the expanded playlist reopens at the same row when
            // updateTrackList restores it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's current track: its title, unless it is the "no track"
            // placeholder, plus the url when the item shows it. For example, "Song" with url
            // "s.mp3" gives the formatted listening_to text followed by " s.mp3". Without a
            // service track, the local current item is described, and the default text is the last
            // resort.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, shareIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            // Stop is sent to the service when there is one, and counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Binds the service with the START action unless a bind is already underway, registers each
     * receiver once, since onStop resets their fields to null, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The service broadcasts state, now-playing text, position, track changes and errors;
        // AudioServiceReceiver ignores them unless this playlist is the one playing.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Called here as well as on connection, so a seek bar that was already bound is refreshed
        // when returning to the screen.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, returning to the screen resumes ads and resyncs with the
        // manager: an EXPANDED status re-runs the expansion, a SAVED one reloads the json with a
        // one-day max age, and other statuses do nothing.
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio265946_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved whenever the screen leaves the foreground, so updateTrackList
        // can scroll back to it.
        saveListState();

        active = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        active = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A grant carries on with the stored track and the type matching the request code; a denial or
     * empty result just drops the action. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistIsExpandable) {
            if (!Audio265946_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling the sync task stops its loop, which checks isCancelled on each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Releases the service even when only a bind was requested, and resets both flags so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped so the next setTrackTitle and updateSeekBar find them
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Cancels any running track info lookup so its callbacks do not show dialogs on a destroyed
     * activity.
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
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode sortedMode = getShuffleMode();
                int menuItem;

                if (sortedMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = R.id.shuffle_mode_off;
                } else {
                    menuItem = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int menuItem;

                switch (repeat) {
                    case OFF:
                        menuItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItem = R.id.repeat_mode_off;
                }

                MenuItem item = subMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int appColor) {
        // A swatch of -1 leaves the controls background unchanged; the app color is always passed
        // to applyColorScheme, where -1 again means the theme color.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }

        applyColorScheme(appColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry's item id is the track position, which onContextItemSelected reads back as the
     * track index. Nothing is added for an invalid position, and the ringtone entry also needs a
     * device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        int trackIndex = position;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isPhoneDevice()) {
                menu.add(GROUP_SET_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(GROUP_SET_NOTIFICATION, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(GROUP_SET_ALARM, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(GROUP_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        // A menu item id of -1 carries no track, so the superclass handles it.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Shows the progress dialog, whose preparation starts the lookup for this track.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.source.isLive();

                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_SET_RINGTONE:
                    if (canSetRingtone) {
                        // Write-settings access is requested first, and the storage permission is
                        // requested only after it is granted.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case GROUP_SET_NOTIFICATION:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(SET_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case GROUP_SET_ALARM:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(SET_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, itemId);
                        }
                    }
                    break;

                case GROUP_PLAY:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_JUST_PLAY:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this playlist and the index is
                // valid; the intent carries no index, so it affects whatever track the service is
                // playing.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isValidIndex(itemId);

                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isValidIndex(itemId);

                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                // If this playlist is playing, the service seeks to 0 and the cached resume
                // position is reset; otherwise only the cached position is reset. The list is
                // redrawn when either happened.
                case GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean restartable = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isValidIndex(itemId);
                        boolean changed = false;

                        if (restartable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(itemId), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cache entry directly when the cache service is bound, or
                // asks it through an intent when it is not.
                case GROUP_DEL_FLAGS:
                    if (playlist != null) {
                        AudioItem p = playlist.getItem(itemId);
                        if (p != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(p.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", p.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Only downloadable, non-live tracks are queued, without autoplay.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem p = playlist.getItem(itemId);
                        if (p != null && p.isDownloadable() && !p.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(p.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", p.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Differs from plain download only in asking for playback: the direct call's last
                // argument and the intent's AUTOPLAY extra are both true.
                case GROUP_DOWNLOAD_AND_STREAM:
                    if (playlist != null) {
                        AudioItem p = playlist.getItem(itemId);
                        if (p != null && p.isDownloadable() && !p.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(p.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", p.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case GROUP_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem p = playlist.getItem(itemId);
                        if (p != null) {
                            cacheService.cancelDownload(p.url);
                        }
                    }
                    break;

                // Shares one track's description, falling back to the default text when the track
                // yields none; a missing item or playlist shows an error toast instead.
                case GROUP_SHARE:
                    if (canShare) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem p = playlist.getItem(itemId);

                            if (p != null) {
                                String text = describeTrack(p);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ShareTextHelper.getDefaultText(this, shareIndex));
                                }

                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly and skip the handled flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist: state changes set
     * the buttons, blinking, progress and title; position changes move the seek bar; now-playing
     * text becomes the title; and errors are shown as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant, since valueOf throws for
                    // any other name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button early and resets the progress while the
                        // track loads.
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

                        // Stopped clears the progress and blanks the title unless it already shows
                        // the "no track" text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing goes through updateSeekBar, which also restarts the one-second
                        // progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused makes the current time blink until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn on every state change so rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is moved only when it is cached, that is after updateSeekBar
                    // has run since the last onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the "no track" string. Non-empty text is blanked while
                    // the service is stopped and the title is not already "no track"; for example,
                    // stopped with title "Song" and new text "Song" gives an empty title.
                    String text = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is ignored; only an ERROR broadcast with a message shows that
                    // message as the title.
                    String error = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A device counts as a phone when it has no TelephonyManager or reports a phone type other
     * than NONE; a tablet without a radio gives false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
     * Receives the playlist manager's replies: a loaded or expanded playlist replaces the local
     * one and is synced into the service, a failed load triggers an expansion, and an expansion
     * error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays true unless the service is missing or holds a different playlist; only then is
            // the new list not pushed to the service a second time below.
            boolean trackInList = true;
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // && binds tighter than ||, so this reads "no service, or a non-null service
                // playlist that differs". A service without a playlist keeps trackInList true.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    trackInList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through a static holder; the stored shuffle and
                // repeat modes are applied to it before it is shown or synced.
                Playlist pl = Audio265946_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back, so the json carries the stored modes.
                    savePlaylist();

                    // audioService is non-null here, because trackInList turns false when it is
                    // null.
                    if (trackInList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except there is no save here, since the expansion
                // request already asked the manager to save, and the refresh indicator stops even
                // when no playlist arrived.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    trackInList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio265946_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (trackInList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshIndicator();
            } else if (!"com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev540217.app748421.Audio265946.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the refresh indicator; the STATUS
                // extra must name a PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the UI thread and reconciles each track's cache entry with the files
     * on disk and with the service's playback. It returns whether anything changed so
     * onPostExecute can redraw the list. The activity field must be assigned before execute, since
     * every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio265946 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean tracksChanged = false;

            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean purgeFromCache = CacheSettings.isDownloadCheckEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                String trackUrl;

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is a placeholder
                    // item, so isSameTrack never matches a track from this list.
                    AudioItem currentTrack = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each track, so cancelling in onStop ends it
                    // early.
                    for (int p = 0, count = activity.playlist.size(); p < count && !isCancelled(); p++) {
                        AudioItem item = activity.playlist.getItem(p);
                        if (item != null) {
                            trackUrl = item.url;
                            boolean currentTrackPlaying = item.isSameTrack(currentTrack);

                            if (activity.cacheService.contains(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);

                                // clear the downloaded flag unless the cached file can still be used
                                if (cacheItem.downloaded) {
                                    // The downloaded flag survives only when the download check is
                                    // enabled and the cached file exists. With the check disabled,
                                    // the flag is cleared even if the file is present.
                                    if (!(purgeFromCache && activity.isCachedFileAvailable(trackUrl))) {
                                        activity.cacheService.setDownloaded(trackUrl, false);
                                        tracksChanged = true;
                                    }
                                }

                                // start queued downloads, and mark tracks that are no longer
                                // playing as stopped.
                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued tracks that can be downloaded and
                                // are not live start downloading without autoplay.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A track still marked playing or streaming is marked stopped
                                    // unless it is the current track of the playlist the service
                                    // is playing.
                                    if (!playingPlaylist || !currentTrackPlaying) {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        tracksChanged = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on whether it streams, and PAUSED while
                            // paused.
                            if (playingPlaylist && currentTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                        tracksChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                        tracksChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    tracksChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked, by the same rule
                    // as above.
                    for (int p = 0, count = activity.playlist.size(); p < count && !isCancelled(); p++) {
                        AudioItem item = activity.playlist.getItem(p);
                        if (item != null) {
                            trackUrl = item.url;

                            if (activity.cacheService.contains(trackUrl)
                                    && activity.cacheService.getItem(trackUrl).downloaded
                                    && !(purgeFromCache && activity.isCachedFileAvailable(trackUrl))) {
                                activity.cacheService.setDownloaded(trackUrl, false);
                                tracksChanged = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(tracksChanged);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;

            // The list is redrawn only for a task that finished without being cancelled and
            // reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
