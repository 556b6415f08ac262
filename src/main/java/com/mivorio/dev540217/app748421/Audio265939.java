/*
 * Shows an audio playlist as a scrolling list with play, pause, previous, next, shuffle, repeat
 * and a seek bar, and drives playback through a bound AudioService. The playlist is built at once
 * from string-array resources. When those resources need expanding, it is instead loaded, expanded
 * and saved by the Audio265939_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Player state comes back the same way through AudioServiceReceiver,
 * which moves the seek bar, title and buttons. Shuffle and repeat modes are stored in
 * SharedPreferences and pushed to both the screen's playlist and the service's. Each row's context
 * menu can open a track info dialog (a progress dialog first, then async lookups), share the
 * track, or set it as a ringtone, notification or alarm after a permission round trip. Service
 * binding and receivers are set up in onStart and undone in onStop.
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
 * The transport buttons, the adapter's row taps and the adapter's context menu requests all call
 * back into this one instance, so they all read and write the same fields below.
 */
public class Audio265939 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The codes 1 to 3 serve twice: as the runtime permission request code, and as the key that
     * setRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager type. Code
     * 50 only marks the return from the system write settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * These are used as the group id of context menu entries, not as item ids; the item id carries
     * the row position (see onContextItemSelected).
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE_ID = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_ONLY_THIS_TRACK = 15;
    private static final int MENU_PAUSE_ID = 16;
    private static final int MENU_STOP_ID = 17;
    private static final int MENU_RESET_ID = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Preferences file read and written by the shuffle and repeat getters and setters. It is
     * separate from the activity's own getPreferences file, which holds the list scroll position
     * and playback state.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev540217.app748421.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name sent with every LOAD, SAVE and EXPAND intent to the playlist manager.
     */
    private static final String PLAYLIST_JSON_FILE = "Audio265939_playlist.json";
    /**
     * Given to the cache service through switchCache as soon as cacheConnection connects.
     */
    private static final String CACHE_FILE_NAME = "Audio265939_cache.dat";

    /**
     * Taken from the binder in playerConnection; it is null until the first connection and again
     * after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text put into the track title view. It is saved across recreation, and compared
     * with R.string.no_track to decide whether a stop or a now-playing update should blank the
     * title.
     */
    private String statusText;
    /**
     * Passed to ShareTextHelper.getDefaultText when no track text can be built for sharing.
     */
    int fallbackTextResId = -1;
    private static final String AUDIO_ID = "Audio265939";
    /**
     * Set as the path on every PlaylistExpander built here; with AUDIO_ID the value is
     * "Audio265939/playlist_748421_540217_265939".
     */
    private static final String PLAYLIST_PATH = AUDIO_ID + "/playlist_748421_540217_265939";
    private static boolean firstLaunch = true;
    /**
     * The playlist the list shows. It is replaced when the manager reports a loaded or expanded
     * playlist. When the service holds the same playlist, it is swapped for the service's
     * instance, so the screen and the service then share one object.
     */
    private Playlist playlist;
    /**
     * Static, so every instance of this screen uses one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private boolean retainingInstance;
    /**
     * pendingRequestCode and pendingTrackIndex record which ringtone kind and which row a
     * permission round trip is for, because the answer arrives later in onActivityResult or
     * onRequestPermissionsResult. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheLoadTask cacheServiceHelper;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions start
     * AudioCacheService with an intent instead; cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops. onStart uses it
     * together with serviceBinding so that it binds only once.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Result of Playlist.isExpandable for the track resources. It decides in onCreate, onRestart
     * and onStop whether the playlist manager is involved at all, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Toolbar title color from onToolbarSwatchReady, reused as the background of the control bar.
     */
    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Both are looked up lazily; updatePlayPauseButtons always makes one of the pair visible and
     * hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar item whose expanded action view shows that an expansion is in progress. It is null
     * before the menu exists and when onCreateOptionsMenu removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu can
     * start the progress once the item is there.
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh item in the options menu; it is set true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * A single Toast reused by showToast, so quick taps replace its text instead of queuing one
     * toast per tap.
     */
    private Toast toast = null;
    /**
     * Tints for the transport controls (normalColor) and for the shuffle and repeat indicators
     * (accentColor); applyColorTheme recomputes both from the toolbar theme.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Context menu switches. With these values, onCreateItemContextMenu adds only the track info
     * and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Created together with the activity, so it posts to the main thread; used to run dialog work
     * from the track info paths.
     */
    private final Handler handler = new Handler();
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so the two must keep using the same
     * names.
     */
    private static final String SAVED_INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Type and title reported to the superclass for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}
    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audio265939_activity_title);}
    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The superclass's parent navigation asks this; the answer comes from the shared static
     * checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {return "Audio".toLowerCase() + "_event";}

    /**
     * The track whose info is being fetched. It is set by the context menu action before
     * PROGRESS_DIALOG opens, saved across recreation, and cleared when the lookup finishes or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open. Its OK button and cancel clear it, and it is saved so a
     * recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description, saved while the dialog shows and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; onPrepareDialog hides the heading, divider and text of each
     * one that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * URL of the last stream whose lookup gave no data. isNewBadHtml then makes the next request
     * for that URL skip the metadata task. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Any non-null URL other than the remembered one counts as new. A null URL never counts as
     * new, so it goes straight to the empty info dialog.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the service gives for that uri.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The adapter is created on the first call; later calls only swap its playlist, so the same
     * adapter instance survives reloads. Afterwards the list scrolls to the row
     * savePlaybackPosition stored under "listIndex", or row 0 when nothing was stored.
     */
    private void refreshList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265939));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Looks up the seek bar again. When the service is missing or holds another playlist, it only
     * disables the bar. Otherwise it sets the maximum to the duration and the progress to the
     * position, attaches the drag listener, and syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled here only when no title view is cached yet; playTrack
                    // and onStop clear trackTitleView to force this for a new track.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known, so the bar and the label show
                    // zero instead; the same holds for a duration of -1 below.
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
                    // Starts the once-a-second progressUpdater loop, which keeps reposting itself
                    // only while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek. The updater's own setProgress calls arrive with
                // fromUser false, so they never feed back into seekTo. The time label follows the
                // thumb, but seekTo is sent only while the service still holds this playlist.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * OFF and unknown modes get the plain repeat icon in accentColor. ONE_TRACK gets the
     * repeat-one icon, and ALL_TRACKS the plain icon, both tinted normalColor, which sets the
     * active modes apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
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
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(primaryColor);
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins and defaults to "OFF" when nothing is stored. A stored name that
     * matches no constant makes valueOf throw. The fallbacks below (the playlist, then the
     * service, then OFF) apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Pushes the mode to the service and to the local playlist, redraws the indicator, and
     * persists the name with commit, which writes synchronously. The toast shows only for
     * non-empty text: the indicator tap passes a message, while menu choices pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in accentColor. SHUFFLE keeps whatever
     * icon is set and only retints it with normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getRepeatMode: the stored name defaulting to "SEQUENTIAL", then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Choosing SHUFFLE always reshuffles the local playlist. The service's playlist is reshuffled
     * separately only when it holds different tracks, or when there is no local playlist. This
     * also keeps an instance shared with the service from being shuffled twice. When the tracks
     * match, the service list only takes the mode flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument.
     * Dismissing with back or an outside touch goes to cancelListener instead, and both callers
     * clear the pending request there.
     */
    private void showPermissionDialog(String message,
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
     * Stores the pending pair, explains the need, and on OK opens the system write settings screen
     * for this package. The result returns to onActivityResult under
     * PERMISSION_REQUEST_WRITE_SETTINGS, which resumes with the stored pair; Cancel or dismissal
     * forgets it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The second permission step, after write settings: it needs WRITE_EXTERNAL_STORAGE. With that
     * already granted, it calls setRingtone at once with the type matching the request code and
     * clears the pair. Otherwise it asks the system, after a rationale dialog when the platform
     * says one is due, and onRequestPermissionsResult finishes with the stored row.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter because the tap
                                        // comes later; the field still holds the same request code
                                        // unless a newer request replaced it.
                                        ActivityCompat.requestPermissions(Audio265939.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // Maps the request code to its RingtoneManager type; an unknown code does nothing,
                // but the pair is still cleared below.
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist, when
     * the index is out of range, when the track is a live stream, or when a ringtone is asked for
     * on a device without a phone radio. Otherwise it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // getRingtoneTypeLabel names the kind in the message and throws for any type
                    // other than the three RingtoneManager constants.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the control bar, wires the buttons to onClick, sets up the list, and restores the
     * track info and refresh state saved by onSaveInstanceState. The playlist then comes one of
     * two ways: an expandable one is requested from the manager and arrives later in
     * PlaylistManagerReceiver; a plain one is built from the string arrays here and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265939_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id.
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
        // The list's size does not depend on its contents, so setHasFixedSize lets adapter updates
        // skip resizing the RecyclerView itself.
        trackList =
                (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either an unfinished lookup or an open info dialog counts as restoring; it makes the
            // load below pass 0 instead of the one-day age limit.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            // A saved title is shown right away, before the service reconnects and sends fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending =
                    savedInstanceState.getBoolean(SAVED_INSTANCE_REFRESH_PROGRESS_PENDING);
            needRefreshAction =
                    savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE);
        }
        pendingRefresh = false;
        // When the manager is already loading or expanding, no second request is sent. Its result
        // broadcast is awaited through the receiver registered in onStart.
        if (!Audio265939_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio265939_track_types, R.array.Audio265939_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the menu, because an expandable playlist can be
                // refreshed by expanding it again.
                needRefreshAction = true;
                loadPlaylist(
                        showingTrackInfo || restoringTrackInfo
                                ? 0 :
                                RESTORE_PLAYLIST_START_AGE_LIMIT);
            } else {
                // Not expandable, so create the playlist from the static resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio265939_track_files,
                        R.array.Audio265939_track_titles,
                        R.array.Audio265939_track_descriptions,
                        R.array.Audio265939_track_types);
                resourceBuilder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                // Stored modes are applied here as well, so a resource-built playlist starts in
                // the same shuffle and repeat state the user last chose.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while a load is already running, the flags are computed here; after
            // recreation they come from the saved bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio265939_track_types, R.array.Audio265939_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress again when the running job is an expansion, not a plain
            // load.
            if (Audio265939_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys should adjust music stream by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyColorTheme derive the colors from the toolbar theme attribute rather than
        // from a given value.
        applyColorTheme(-1);
    }

    /**
     * statusText is kept in step with the view so the title survives recreation. The view is
     * looked up lazily, and the cached reference is dropped in onStop and playTrack.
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

    /**
     * Lazy lookup, like setTrackTitle; nothing happens when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    private boolean pendingRefresh;
    /**
     * Cached view lookups. trackTitleView and seekBar are set to null in onStop, so the next start
     * finds them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // (seconds * ms/sec)
    private static final long RESTORE_PLAYLIST_START_AGE_LIMIT = (24 * 60 * 60) * 1000;
    /**
     * The same one day (24 * 60 * 60 = 86,400 seconds, times 1000 = 86,400,000 ms), passed by
     * onRestart when it reloads a saved playlist.
     */
    private static final long REFRESH_PLAYLIST_AGE_LIMIT = RESTORE_PLAYLIST_START_AGE_LIMIT;

    /**
     * Builds a playlist from the path, modes and class name only, puts it in the manager's static
     * slot, and asks the manager to expand the track resources into it and save the result. The
     * intent carries resource ids, not contents. The refresh progress shown here is hidden when
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio265939_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_PATH;
        builder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio265939_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio265939_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio265939_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio265939_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio265939_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON_FILE);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read PLAYLIST_JSON_FILE, passing maxAge as the MAX_AGE_MILLISECS extra.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; for the latter, the
     * receiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.action.LOAD", null,
                this, Audio265939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON_FILE);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist, and that must happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.action.SAVE", null,
                this, Audio265939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON_FILE);
        Audio265939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under "listIndex" (0 when no row is fully visible), which
     * refreshList scrolls back to. It also stores the playlist's playback state name and current
     * index. onPause and the refresh action call it.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds the same playlist, not that audio is playing; the seek
     * bar, the buttons and the broadcast handling are all gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write settings grant, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no radio,
     * which hides the ringtone entry and refuses ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress. When the menu is not built yet,
     * the request is remembered in refreshProgressPending instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one, and drops any remembered request so that a later
     * menu build does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /** The lookup is over: a recreation has no pending request to start again. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info views open scrolled to the top. */
    void prepareTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew, so showDialog fills its views from the current fields. */
    void updateTrackInfoViews() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }
        return label;
    }

    /**
     * Texts that are null or empty are ignored. The first call creates the shared Toast, and later
     * calls only change its text and show it again.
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
     * Pause is shown only when the service reports playing and holds this playlist; in every other
     * case play is shown, so the two buttons never appear together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With title "T", album "A" and artist "R" this gives "T (A, R)"; title "T" with only year "Y"
     * gives "T (Y)". Streams append a space and the URL, and with no title the URL alone is used.
     * A non-empty result is wrapped in R.string.listening_to; otherwise it is empty.
     */
    private String buildTitleText(AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                titleText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album, artist and year are joined with ", " in that order, and missing ones are
                // skipped: title "T" with album "A" and year "Y" gives "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleText += artist;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                }
                // The URL follows after a space only when the item asks for it: "T (A, R)" with
                // URL "U" becomes "T (A, R) U".
                if (audioItem.showsUrl()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    titleText = audioItem.url;
                }
            }
        }
        return (titleText.length() > 0) ? getString(R.string.listening_to, titleText) : "";
    }

    /**
     * Also called directly from onPrepareDialog when a stream lookup is skipped. It clears the
     * pending lookup at once, then on the main thread removes the progress dialog, fills the info
     * fields and opens TRACK_INFO_DIALOG.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String ln = System.getProperty("line.separator");
                    // == compares identity, so only the very object that TrackInfo2.empty()
                    // returns counts as no data here, as does null.
                    if (trackInfo == null ||
                            trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes under the track title after a blank line,
                        // made of two platform line separators.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ln + ln + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online != 0 picks the online or offline label. Then come the current and
                        // unique listeners, the peak, the maximum and the bitrate, each on its own
                        // line and each formatted by its string resource.
                        trackInfoShoutcast = (trackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ln +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                                trackInfo.uniqueListeners) + ln +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + ln +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + ln +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those rows for
                    // every lookup result shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Remembers a stream URL that gave no data, so the next request for it skips
                    // the metadata task and shows the empty dialog directly.
                    if (isNewBadHtml(item.url) && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    // Hands the playlist to the service, keeping the track the service is currently on
    private void setPlaylistFromManager(Playlist newPlaylist) {
        // Needs both the service and the new playlist; without them the service keeps what it has.
        // When the service has no playlist yet, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches the screen's old playlist, only the
                // playback state is copied below. Otherwise the new list must be the same playlist
                // as the service's, and it is pointed at the service's track.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on a different playlist, so it is left alone and nothing
                        // is handed over.
                        return;
                    }
                    // The service's own index is kept when it still names the service's current
                    // item; otherwise that item is searched in the new list, first by item and
                    // then by URL. Example: the service's current item sits at index 6 in the new
                    // list, so indexOf gives 6 and setCurrentIndex(6) follows.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so that the list shows the same
                // playing or paused status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the row as current, hands the whole playlist to the service with autoplay off, and
     * sends the play action with the index. keyPosition indexes both the playlist and the adapter,
     * so both must list tracks in the same order. Nothing is sent when the adapter has no item
     * there or the service is missing.
     */
    private void playTrack(int keyPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(keyPosition);
        }
        AudioItem audioItem = null;
        if (trackList.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            audioItem = (AudioItem) adapter.getItem(keyPosition);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX",
                    keyPosition);
            startService(intent);
            // Dropping the cached view lets the next updateSeekBar fill in the new track's title.
            trackTitleView = null;
            // When the service is not yet bound, binding with the same intent lets
            // onServiceConnected refresh the UI; when it is bound, the seek bar is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Runs once a second through the seek bar's postDelayed while the service plays. Each run
     * posts the next one, and the loop ends by not reposting once playback stops. A -1 position
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean blinkOn = false;
    /**
     * Each tick flips the current time label between visible and invisible, so a paused track's
     * time blinks. The Stopped, Playing and Preparing handlers stop it and force the label visible
     * again.
     */
    private BlinkController blinkTimer =
            new BlinkController(new Runnable() {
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
                }
            });

    /**
     * Negative positions are ignored; a row tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            playTrack(position);
            String eventName = getEventName();
            String eventValue = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the action constant as its group id and the row position as its item id,
     * which onContextItemSelected decodes. The ringtone, notification and alarm entries appear
     * only when their switch is on, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE_ID, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // Context entries are added with the action as group id and the list position as item id
        // (see onCreateItemContextMenu). So here the item id is the track position and the group
        // id picks the action. An item id of -1 carries no position and goes to the superclass.
        int keyPosition = item.getItemId();
        if (keyPosition == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                // Only records the item and opens PROGRESS_DIALOG; onPrepareDialog starts the real
                // lookup. A restored pendingTrackInfoItem is therefore fetched the same way
                // whenever that dialog is prepared again.
                case MENU_TRACK_INFO: {
                    if (playlist == null) {
                        return handled;
                    }
                    audioItem = playlist.getItem(keyPosition);
                    if (audioItem != null) {
                        boolean isStream =
                                audioItem.source.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
                // The write settings grant comes first, and setRingtoneWithPermission then checks
                // storage. The entry does nothing while ringtoneEnabled is false; the notification
                // and alarm cases below follow the same steps with their own switch and request
                // code.
                case MENU_SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, keyPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, keyPosition);
                        }
                    }
                }
                break;
                case MENU_SET_NOTIFICATION: {
                    if (notificationSoundEnabled) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, keyPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, keyPosition);
                        }
                    }
                }
                break;
                case MENU_SET_ALARM: {
                    if (alarmSoundEnabled) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, keyPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, keyPosition);
                        }
                    }
                }
                break;
                // Builds share text for the chosen row. When buildTitleText gives nothing, the
                // default text from ShareTextHelper is wrapped in the same listening_to format. A
                // missing item or playlist shows an error toast and shares nothing.
                case MENU_SHARE_ID:
                    if (shareEnabled) {
                        Intent myIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(keyPosition);
                            if (audioItem != null) {
                                String titleText = buildTitleText(audioItem);
                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to,
                                            ShareTextHelper.getDefaultText(this, fallbackTextResId));
                                }
                                myIntent = new Intent(Intent.ACTION_SEND);
                                myIntent.setType("text/plain");
                                myIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (myIntent != null) {
                            startActivity(myIntent);
                        }
                    }
                    break;
                // Differs from MENU_DOWNLOAD_ONLY only in passing true as download's third
                // argument and as the AUTOPLAY extra. Live streams and items that cannot be
                // downloaded are skipped, and without a bound cache service the request goes out
                // by intent.
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(keyPosition);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            String eventName = getEventName();
                            String eventValue = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(keyPosition);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; unlike download and delete, there is no intent
                // route.
                case MENU_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(keyPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // MENU_PLAY and MENU_PLAY_ONLY_THIS_TRACK both just call playTrack for the row.
                case MENU_PLAY:
                {
                    playTrack(keyPosition);
                    String eventName = getEventName();
                    String eventValue = getActivityTitleForAnalytics();
                }
                break;
                case MENU_PLAY_ONLY_THIS_TRACK:
                {
                    playTrack(keyPosition);
                    String eventName = getEventName();
                    String eventValue = getActivityTitleForAnalytics();
                }
                break;
                // Acts only when the service holds this playlist and the row is valid. The stop
                // intent carries no index, so it stops whatever the service is playing; pause
                // below works the same way.
                case MENU_STOP_ID: {
                    boolean playable = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playable = playlist.isValidIndex(keyPosition);
                    }
                    if (playable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case MENU_PAUSE_ID: {
                    boolean playable = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playable = playlist.isValidIndex(keyPosition);
                    }
                    if (playable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                // Rewinds a row. When the service holds this playlist and the row is valid, the
                // service seeks to 0; in either case a bound cache service records position 0 for
                // the row's URL. The list is redrawn only when something was changed.
                case MENU_RESET_ID: {
                    boolean hasCacheUpdate = false;
                    if (audioService != null && playlist != null) {
                        boolean playable = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            playable = playlist.isValidIndex(keyPosition);
                        }
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(keyPosition), 0);
                            }
                            hasCacheUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(keyPosition), 0);
                            hasCacheUpdate = true;
                        }
                        if (hasCacheUpdate && trackList.getAdapter() != null) {
                            trackList.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
                break;
                // Removes the cached copy for the row's URL, directly or with a DELETE intent when
                // the cache service is not bound.
                case MENU_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(keyPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * The refresh item is kept only for an expandable playlist and is remembered in
     * refreshMenuItem, and a progress request made before the menu existed is replayed here. The
     * share item is either forced onto the toolbar with its icon or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored modes.
     * Any shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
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

    /**
     * The shuffle items leave handled false, so they also reach the superclass. The repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            // The scroll position is saved first so that refreshList can return to it once the
            // expanded playlist arrives.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                String eventName = getEventName();
                String eventValue = getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // When the service has a track, the text comes from its title (unless that is the
            // no_track placeholder), plus the URL when the item shows it; a title "S" gives
            // listening_to("S"). Otherwise the screen's current item goes through buildTitleText.
            // When the result is empty, the default text is shared instead.
            case R.id.share: {
                String titleText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        titleText = buildTitleText(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += audioItem.url;
                    }
                }
                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to,
                            ShareTextHelper.getDefaultText(this, fallbackTextResId));
                }
                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(myIntent);
                handled = true;
            }
            break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A background pass over the playlist that brings the cache service's records in line: it
     * clears downloaded flags that fail the file check, starts queued downloads, resets stale
     * playing or streaming states, and marks the service's current track as streaming, playing or
     * paused. It returns whether anything changed, and onPostExecute redraws the list in that
     * case.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The screen whose playlist and services the pass reads; it has to be set before execute,
         * since doInBackground uses it without a check.
         */
        Audio265939 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean performUpdate;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean shouldExpireCache = CacheSettings.isDownloadCheckEnabled();
                boolean shouldDownloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrentTrack is only used together with isPlaying, so when the service is
                    // on another playlist no row is treated as current.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    performUpdate = false;
                    // isCancelled is checked on each row, so onStop's cancel ends the pass early.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded record keeps its flag only when download checks are
                                // enabled and the cached file exists.
                                if (cacheItem.downloaded && !(shouldExpireCache && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    performUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded without autoplay when auto download
                                // is on. Otherwise, a PLAYING or STREAMING record that is not the
                                // service's current track in this playlist goes back to STOPPED.
                                if (shouldDownloadQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrentTrack)
                                        ) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    performUpdate = true;
                                }
                            }
                            // The current track's record follows the player: streaming or playing
                            // while it plays, paused while paused; a stopped player leaves the
                            // record as it is.
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        performUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        performUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    performUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags are checked.
                    performUpdate = false;
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(shouldExpireCache && activity.cacheFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                performUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                performUpdate = false;
            }
            return new Boolean(performUpdate);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread. It redraws only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean performUpdate = (Boolean) object;
            if (!isCancelled() && performUpdate && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheRefreshTask cacheRefreshTask;
    private boolean serviceBinding = false;

    /**
     * On connect, takes the service from the binder's reference, refreshes the seek bar, and
     * starts the blink if playback is paused. It then reconciles playlists: a service with no
     * tracks receives this screen's list, while a service holding the same playlist lends its
     * instance to the screen and the adapter, so both share it. Finally the indicators are redrawn
     * from the stored modes.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    audioService =
                            (AudioService)
                                    ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    updateSeekBar();
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        if (pendingRefresh) {
                            playTrack(0);
                            pendingRefresh = false;
                        }
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * Once connected, points the cache service at CACHE_FILE_NAME through switchCache, before any
     * cache call made by this screen.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    audioCacheService =
                            (AudioCacheService)
                                    ((ServiceBinder) service).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.switchCache(CACHE_FILE_NAME);
                }

                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheServiceHelper = null;
                }
            };

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Turns player broadcasts into UI updates. Every broadcast is ignored unless the service holds
     * this screen's playlist, so playback started from another playlist does not move this seek
     * bar or title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                String receivedStateName =
                        intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                // A null or unknown state name makes valueOf throw.
                AudioService.PlaybackState receivedState = AudioService.PlaybackState
                        .valueOf(receivedStateName);
                switch (receivedState) {
                    // Resets the bar and the time, shows play, stops the blink with the label left
                    // visible, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows play and starts the blink; the seek bar keeps its last position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // updateSeekBar restarts the once-a-second progress loop for the playing
                    // track.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Shows the new title and the pause button before the audio starts, and resets
                    // the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Redrawn on every state change, so the adapter's rows reflect the new state.
                if (trackList.getAdapter() != null) {
                    trackList.getAdapter().notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // Moves the bar and the label to the position in the broadcast, or 0 when the
                // extra is missing.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is shown blank, unless the title currently reads no_track or no title has been
                // set yet.
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                String error =
                        intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
            } else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(
                    action)) {
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, sync it to the service and redraw; LOADED also saves it back and refreshes
     * the seek bar, while EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding,
     * and an ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the new list is handed to the service only
                // if the service had none or was on this screen's old playlist.
                boolean performPlaylistChangeActions = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist)) {
                        performPlaylistChangeActions = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist manager_playlist = Audio265939_PlaylistManager.getCurrentPlaylist();
                if (manager_playlist != null) {
                    playlist = manager_playlist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (performPlaylistChangeActions) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused session of this playlist resumes blinking, as it does on connect.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean performPlaylistChangeActions = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist)) {
                        performPlaylistChangeActions = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist manager_playlist = Audio265939_PlaylistManager.getCurrentPlaylist();
                if (manager_playlist != null) {
                    playlist = manager_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (performPlaylistChangeActions) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden even when the manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // A status name that matches no PlaylistStatus constant makes valueOf throw;
                    // only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
     * Ids for showDialog and removeDialog; onCreateDialog passes any other id on to the
     * superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * TRACK_INFO_DIALOG inflates a fresh info layout and keeps it in trackInfoView for
     * onPrepareDialog to fill; OK and cancel both clear showingTrackInfo. PROGRESS_DIALOG is an
     * indeterminate spinner whose cancel also cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater i = LayoutInflater.from(this);
                trackInfoView =
                        i.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface
                                                                 dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
            }
            break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(
                                getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        // With no task running, cancelling just closes the spinner. With one
                        // running, the task is cancelled and the pending item dropped so a
                        // recreation does not restart it, and removeDialog discards the instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so the info dialog is refilled from the fields each time, and each
     * time the progress dialog appears a lookup starts. Each optional field shows its heading,
     * divider and text when it is non-empty, and hides all three otherwise; a missing title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title_text = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (title_text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() != 0) {
                        title_text.setText(trackInfoTitle);
                    } else {
                        title_text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // The saved offset is applied through post, so it runs after the new text
                        // has been laid out.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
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
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Set by the track-info menu action just before showDialog, or restored from saved
            // state in onCreate. When it is null there is nothing to fetch, and an
            // Audio265939_ErrorRunnable is posted instead.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                boolean needMetadata = false;
                // Live streams fetch metadata by URL; other tracks use a track info task, reading
                // from the packaged asset or from the remote URL.
                needMetadata = audioItem.source.isLive();
                if (needMetadata) {
                    // A stream URL that already gave no data goes straight to an empty info
                    // dialog, with no task.
                    if (isNewBadHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        Audio265939_MetadataListener callback = new Audio265939_MetadataListener(this, audioItem);
                        trackInfoTask = new MetadataTask(callback);
                        ((MetadataTask) trackInfoTask).execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    Audio265939_TrackInfoCallback callback = new Audio265939_TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(callback);
                        try {
                            String fileName = audioItem.url;
                            // Assets sit under the playlist's folder when it has one: folder "f"
                            // and URL "a.mp3" open "f/a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fileName = playlistFolder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed in the package. The catch then drops the task and the
                            // pending item and posts Audio265939_TrackInfoRunnable.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            ((AssetTrackInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio265939_TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Anything that is not an asset is looked up by its URL through
                        // RemoteTrackInfoTask.
                        trackInfoTask = new RemoteTrackInfoTask(callback);
                        ((RemoteTrackInfoTask) trackInfoTask).execute(new String[]{audioItem.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio265939_ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Binds the player service once per start; serviceBinding blocks a second bind while one is
     * pending. It registers the three receivers, each only when it is not already registered, and
     * onStop undoes all of this in the same pairs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev540217.app748421.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265939.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the seek bar from whatever service state is known now; onServiceConnected draws it
        // again once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back: the pending lookup item (only when there is one), the
     * stream URL that gave no data, the info dialog texts and scroll offset, the refresh flags,
     * the expandable flag and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the live view only while the dialog shows. Otherwise no
        // TrackInfoScrollY is written, and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean(SAVED_INSTANCE_REFRESH_PROGRESS_PENDING, refreshProgressPending);
        outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The list position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: it asks the manager for fresh data when the screen comes
     * back, expanding again when the stored status is EXPANDED and reloading with the one-day
     * limit when it is SAVED. Other statuses leave the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio265939_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_PLAYLIST_AGE_LIMIT);
            }
        }
    }

    /**
     * Play hands over the whole playlist and sends its current index, or 0 without a playlist.
     * Previous and next go through the service when it holds this playlist; otherwise they only
     * move the local current index and redraw. The shuffle indicator toggles, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent
                            .putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    String eventName = getEventName();
                    String eventValue = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers, and drops cached views so that the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio265939_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any lookup still running, so its result cannot reach a destroyed screen, and drops
     * the item and the service reference.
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
     * A titleColor of -1 leaves the control bar background unchanged. popupTheme is passed on to
     * applyColorTheme, where -1 again means derive the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int popupTheme) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(popupTheme);
    }

    /**
     * normalColor comes from popupTheme, or for -1 from the toolbar theme's primary color.
     * accentColor starts equal to it and becomes the theme's secondary color when the attribute
     * resolves. The indicators get accentColor here, until the next updateShuffleIndicator or
     * updateRepeatIndicator tints them by mode.
     */
    private void applyColorTheme(int popupTheme) {
        if (popupTheme == -1) {
            int popupAttr = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (popupAttr != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, popupAttr));
            }
        } else {
            normalColor = popupTheme;
        }
        accentColor = normalColor;
        int popupAttr = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (popupAttr != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, popupAttr), normalColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon =
                (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView timeCurrent =
                (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }
        ImageView previousIcon =
                (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon =
                (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal =
                (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * Back from the write settings screen. With the grant, it resumes the stored ringtone request,
     * which then checks storage permission; without it, the request is forgotten. Both stored
     * values must be set, so an already cleared pair does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The type comes from the request code and the row from pendingTrackIndex. A denied or
     * cancelled request gets an empty or non-granted result and does nothing. The pending pair is
     * cleared afterwards in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
