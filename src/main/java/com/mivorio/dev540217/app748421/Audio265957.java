/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, next and previous commands to a bound AudioService, through
 * intents and through direct calls. Loading and expanding the playlist run in
 * Audio265957_PlaylistManager, which reports back by broadcast to PlaylistManagerReceiver;
 * playback changes come back through AudioServiceReceiver and through a one-second progress poll
 * that moves the seek bar and time texts. onStart binds the service and registers the receivers,
 * and onStop undoes both, so audioService can be null and is checked before most uses. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the local and the service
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

public class Audio265957 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for the playlist path and both file names below. For example, playlistFilename
     * becomes "Audio265957_playlist.json" and cacheFilename becomes "Audio265957_cache.dat".
     */
    private static final String dataRoot = "Audio265957";
    /**
     * Given to PlaylistExpander.path both in expandPlaylist and in the non-expandable branch of
     * onCreate, so both ways of building the playlist use the same path.
     */
    private static final String playlistPath = dataRoot + "/playlist_748421_540217_265957";
    /**
     * Sent as the FILENAME extra with the load, expand and save requests, so all three manager
     * actions read and write this one file.
     */
    private static final String playlistFilename = dataRoot + "_playlist.json";
    /**
     * Handed to audioCacheService.switchCache as soon as the cache service connects.
     */
    private static final String cacheFilename = dataRoot + "_cache.dat";

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. This is a
     * different store from getPreferences(MODE_PRIVATE), which savePlaybackState uses for the list
     * index, player state and current track.
     */
    private static final String preferencesName = "com.mivorio.dev540217.app748421.AudioActivity";
    /**
     * Keys in the activity-private preferences written by savePlaybackState.
     * refreshPlaylistAdapter reads listIndex back to restore the scroll position.
     */
    private static final String listIndexPreferenceName = "listIndex";
    private static final String playerStatePreferenceName = "playerState";
    private static final String currentTrackPreferenceName = "currentTrack";
    /**
     * Keys in the named preferences file. Their values are enum constant names that getShuffleMode
     * and getRepeatMode parse with valueOf, so a stored string that is not a constant name makes
     * those getters throw IllegalArgumentException.
     */
    private static final String shuffleModePreferenceName = "PLAYLIST_MODE";
    private static final String repeatModePreferenceName = "REPEAT_MODE";

    /**
     * Shared by every instance; isParentReachable asks it about reachability.
     */
    private static MivorioActivity.ParentChecker appInfoHelper = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog calls. Showing
     * GETTING_TRACK_INFO_DIALOG_ID starts the metadata fetch in onPrepareDialog, and the result is
     * then shown under TRACK_INFO_DIALOG_ID.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Returns "audio_event": "Audio" lower-cased, followed by "_event".
     */
    private static String getAudioEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Delay between seek bar refreshes. progressRunnable reposts itself with this delay (one
     * second) for as long as the service reports playing.
     */
    private static final int PROGRESS_UPDATE_TIME_MILLIS = 1000;

    /**
     * Codes 1 to 3 serve as permission request codes and also as the type argument of
     * setRingtoneWithPermission, which maps them onto RingtoneManager types. They must stay
     * distinct from each other and from 50.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; it comes back in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Starts at -1 and is passed to ShareTextHelper.getDefaultText when a share has no track text
     * of its own.
     */
    int sourceId = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set before each
     * bindService call, so onStart does not bind a second time while a connection is still
     * pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once the bind from onStart or playTrack completes. It reconciles
        // the local playlist with the one the service already holds.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service hands back a ServiceBinder, and the AudioService instance is taken from
            // its serviceReference.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The seek bar and buttons can only show real state once audioService is set, so they
            // are refreshed straight after the assignment.
            updateSeekBar();

            AudioService.PlaybackState state = audioService.getPlaybackState();
            // If the service is already paused when the screen connects, the time text starts
            // blinking at once, just as it does when a Paused broadcast arrives.
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist
                // with start index 0 and auto-play turned off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A start requested before the service was bound is carried out here by playing
                // track 0. The flag is then cleared so the start happens once.
                if (pendingProgressStart) {
                    playTrack(0);
                    pendingProgressStart = false;
                }
            }

            // The indicators are redrawn from the stored modes, because the layout may have been
            // drawn before the connection existed.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; the audioService field keeps its last value.
            serviceBound = false;
        }
    };

    private CacheLoadTask audioPlayerFeature;

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    /**
     * Connection for AudioCacheService. On connect it switches the service to this screen's cache
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The cache disconnect also drops audioPlayerFeature.
            audioPlayerFeature = null;
        }
    };

    // Toggles the current time view on and off while blinking.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily in setCurrentTimeText, so it can still be null
            // when the timer first ticks.
            if (currentTimeView != null) {
                // Each tick flips visibility, so with a running BlinkController the time text
                // alternates between shown and hidden.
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
     * Cached views. onStop and playTrack set some of them back to null so that the next lookup
     * finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * The list that this screen shows. Load and expand broadcasts replace it completely, and the
     * non-expandable path of onCreate builds it directly. It can be the same object the service
     * holds.
     */
    private Playlist playlist;

    /**
     * Remembers a request for the refresh animation made before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it sees this flag. It is saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistAdapter act on it and clear it.
     */
    private boolean pendingProgressStart;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * needRefreshAction keeps the refresh menu item. playlistExpandable marks a playlist built by
     * expansion, which onStop saves and onRestart reloads or re-expands.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRetained;

    /**
     * Switches for the per-row context menu entries and for the share action. With these initial
     * values only the share entry is added to the row menu, and the group handlers for the other
     * three do nothing.
     */
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog renders them, and
     * the instance state keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The background metadata fetch that is running, if any. Cancelling the progress dialog
     * cancels it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it to start the fetch, and it is
     * saved as a Parcelable so a recreated activity still knows the item.
     */
    AudioItem gettingTrackInfo;
    /**
     * URL of the last live item whose metadata came back empty. isNewBadHtml compares against it
     * so that a second request for that URL shows empty info without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Ringtone request waiting on a permission step; -1 means nothing is pending. It is set before
     * each permission dialog or request and cleared once the result is handled, refused or
     * cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True while the track info dialog is meant to be visible. The OK and cancel listeners clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Tints for enabled and disabled controls. Both start as white with alpha 0xDF (223 of 255),
     * and applyToolbarTheme replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private boolean blinkOn = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the activity. Task
     * callbacks use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The last text passed to setTrackTitleText. It is saved and restored, and compared with the
     * no-track string to decide whether the title should be blanked.
     */
    private String statusText;

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * for example TYPE_ALARM is 4, so the request code 3 would throw.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Below API 23 this returns true with no check. From API 23 on, it asks
     * Settings.System.canWrite, which reflects the user's choice on the write-settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Keeps the type and row, then explains why write access is needed. OK opens the system
     * write-settings screen, whose result arrives in onActivityResult under code 50. Cancel or
     * dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI limits the settings screen to this application's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        Audio265957.this.startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which switches on the button id. The cancel listener covers
     * back presses and taps outside the dialog, which fire neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * ringtoneType here is one of the request codes 1 to 3. Without storage permission, the
     * request is made either through a rationale dialog or directly, and the grant arrives in
     * onRequestPermissionsResult under that same code. With permission already granted, the code
     * is mapped and setRingtone runs at once; for example, code 2 gives TYPE_NOTIFICATION.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRingtoneType as the request code. It was set to
                                // ringtoneType at the top of this method, so
                                // onRequestPermissionsResult can route the grant.
                                ActivityCompat.requestPermissions(Audio265957.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        ringtoneType);
            }
        } else {
            // A code outside 1 to 3 matches no case and nothing is set, but the pending values are
            // still cleared below.
            switch (ringtoneType) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone type has telephony. Only then does it start
     * SetRingtoneService with the item, playlist folder and type. Each failed check shows its own
     * toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // A live stream cannot be set; the message names the requested sound type.
                    if (audioItem.source.isLive()) {
                        CharSequence text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio265957.this, text, Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio265957.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(Audio265957.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio265957.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio265957.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio265957.this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's state name and current index. commit writes synchronously, so the values are
     * stored before onPause returns. Nothing is written until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(listIndexPreferenceName, itemIndex);

                    if (playlist != null) {
                        editor.putString(playerStatePreferenceName, playlist.playbackState.name());
                        editor.putInt(currentTrackPreferenceName, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the local playlist both exist and isSamePlaylist matches
     * them. Seeking, prev and next routing, and the pause button all depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingPlaylist;
    }

    /**
     * Static and given the activity explicitly so that CacheSyncTask can call it from its
     * background thread. It returns false for a null or empty URI or when the cache service is
     * missing; otherwise it checks that the file exists at the service's path.
     */
    private static boolean cacheFileExists(Audio265957 activity, String uri) {
        return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint. SHUFFLE only switches to the active
     * tint and keeps the current icon. The unresolved fallback gives any other constant the same
     * look as SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            boolean resolved = false;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    resolved = true;
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    resolved = true;
                    break;
            }

            if (!resolved) {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
     * playlist. It then redraws the indicator, stores the mode, and shows the optional status
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newShuffleMode;

            // The service playlist is reshuffled only when there is no local playlist or the two
            // hold different tracks, so a track set the local branch just shuffled is not shuffled
            // again.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    audioPlaylist.shuffle();
                } else if (!audioPlaylist.hasSameTracks(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(shuffleModePreferenceName, newShuffleMode.name());
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint. The unresolved fallback draws any
     * other constant like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            boolean resolved = false;
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    resolved = true;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    resolved = true;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // The second setColorFilter call replaces the first, so the active tint is
                    // what shows.
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    resolved = true;
                    break;
            }

            if (!resolved) {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, then the indicator, then the
     * preferences. The menu handlers call this only when a playlist exists; the indicator tap
     * calls it either way.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(repeatModePreferenceName, newRepeatMode.name());
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Null gives false. Otherwise the result is true when the URL differs from lastBadHtml. For
     * example, with lastBadHtml "x", the URL "x" gives false and the info dialog is shown empty
     * without a fetch.
     */
    private boolean isNewBadHtml(String html) {
        boolean bad = ((html != null) && (!html.equals(lastBadHtml)));

        return bad;
    }

    /**
     * A track info dialog about to show opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * -1 means no explicit colour: the active colour comes from the toolbar theme's primary colour
     * when that attribute resolves, and otherwise keeps its previous value. The inactive colour is
     * derived from the theme and the active colour, or equals the active colour. The player
     * controls and texts get the active tint and the two indicators the inactive one.
     */
    private void applyToolbarTheme(int toolbarColor) {
        int resId;

        if (toolbarColor == -1) {
            resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;

        // The theme id is resolved again because the branch for an explicit colour never sets
        // resId.
        if ((resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)) != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView s = (ImageView)findViewById(R.id.play);
        if (s != null) {
            s.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        s = (ImageView)findViewById(R.id.pause);
        if (s != null) {
            s.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        s = (ImageView)findViewById(R.id.prev);
        if (s != null) {
            s.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        s = (ImageView)findViewById(R.id.next);
        if (s != null) {
            s.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        s = (ImageView)findViewById(R.id.indicator_shuffle);
        if (s != null) {
            s.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        s = (ImageView)findViewById(R.id.indicator_repeat);
        if (s != null) {
            s.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Finds the seek bar again each time, since onStop drops the cached one. The bar is disabled
     * unless the service plays this playlist. When the service has a track, the bar range and both
     * time texts come from the service, with -1 shown as "0:00". A seek listener is installed and
     * the play and pause buttons are synced.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is filled only when no title view is cached yet. After playTrack
                    // or onStop clear the view, the next call takes the title from the service.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();

                    // Posting starts the progressRunnable loop, which keeps reposting itself only
                    // while the service is playing.
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_TIME_MILLIS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. The progress set by progressRunnable and by the
                        // POSITION_CHANGED broadcast arrives with fromUser false, so those updates
                        // never seek the service back.
                        if (fromUser) {
                            if (audioService != null) {
                                // The seek reaches the service only when it plays this playlist,
                                // but the time text follows the drag either way.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the saved text is correct even when the
     * view is missing.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows either the play button or the pause button, not both. Pause is shown only when the
     * argument is true and the service plays this playlist; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row as current, then, when the adapter returns an item and the service exists,
     * gives the service the playlist with start index 0 and sends the play action with
     * TRACK_INDEX. It needs recyclerView, which onCreate sets.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        Object audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio265957.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // the service.
            trackTitleView = null;

            // When not yet bound, the play intent also binds, and onServiceConnected refreshes the
            // controls; when bound, they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist. It
     * then scrolls to the row saved by savePlaybackState and carries out a pending start.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265957));
            } else {
                PlaylistAdapter rowAdapter = (PlaylistAdapter)adapter;

                if (rowAdapter != null) {
                    rowAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(listIndexPreferenceName, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingProgressStart && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 plays when the service already has a track, or when it is paused on a
                // different playlist. The pending flag is cleared even when neither holds.
                if (audioService.hasTrack() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                pendingProgressStart = false;
            }
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list already matches the screen's playlist, the index is not
                // carried over. Otherwise the new list must be the same playlist as the service's,
                // or the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list's current index is 3, but the item there is not
                    // the item the service is playing. The new index is then the position of that
                    // item in the new list, found first by item and then by URL, or -1 when it is
                    // not found.
                    if ((currentIndex == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            currentIndex = newPlaylist.indexOf(audioServiceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioServiceItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's playback state, so the new list reports the same Playing or
                // Paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent getIntent = new Intent("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.action.LOAD", null, Audio265957.this, Audio265957_PlaylistManager.class);
        getIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", playlistFilename);
        getIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(getIntent);
    }

    /**
     * Publishes a template playlist with path, modes and class name through the manager's static
     * setter, since the intent carries only resource ids and the file name. It then asks for
     * expansion from the four string arrays, saving the result, and starts the refresh animation,
     * which stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent getIntent = new Intent("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265957_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = playlistPath;
        playlistExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

        Audio265957_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        getIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265957_track_files);
        getIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265957_track_titles);
        getIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265957_track_descriptions);
        getIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265957_track_types);
        getIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", playlistFilename);
        getIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(getIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist is published through the static holder before the SAVE intent is sent, and the
     * intent names only the file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.action.SAVE", null, Audio265957.this, Audio265957_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio265957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only the write-settings return is handled here. Permission is checked again with
     * canWriteSettings instead of resultCode; if granted, the saved request continues to the
     * storage-permission step, and if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is forced to show as an icon in the action bar when showShareAction is set,
     * and is removed otherwise. The refresh item is kept only when needRefreshAction is set; its
     * reference is stored so the animation can expand it, and an animation requested earlier is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view. If the menu has not been created yet, it records the
     * request so that onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared in every case, so a menu built later does not restart the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Runs each time the menu opens. It checks the sub-menu entries that match the stored modes.
     * For shuffle, any mode other than SEQUENTIAL checks "on"; for repeat, OFF is checked unless
     * another known mode matches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubItem = shuffleItem.getSubMenu();
            if (shuffleSubItem != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = shuffleSubItem.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubItem = repeatItem.getSubMenu();
            if (repeatSubItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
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
                }

                MenuItem repeatModeItem = repeatSubItem.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled cases return true. The shuffle cases leave handled false, so those items also reach
     * super.onOptionsItemSelected. The repeat cases act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
            // Always replies with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Audio265957.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is stored before expansion replaces the list, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();

                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share: {
                String trackTitle = "";

                // Share text comes from the service's track when it has one: the listening text
                // for its title, then the item's URL when the item shows URLs. A title equal to
                // the no-track text counts as no title.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String text = audioService.getTrackTitle();
                    if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
                        trackTitle = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.showsUrl())) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = buildListeningText(audioItem);
                }

                // Empty text falls back to the listening text built around the default text for
                // sourceId.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ShareTextHelper.getDefaultText(this, sourceId));
                }

                // Plain-text ACTION_SEND with the text in EXTRA_TEXT, so any app that accepts
                // shared text can receive it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio265957.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Group ids encode the action and item ids encode the row, which is how onContextItemSelected
     * finds both. Menu.FIRST is 1, so sharing row 4 adds group 4 with id 4. The ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The track info entry is added only when the row has an item; a null item
                    // gets the generic header instead.
                    menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". The URI follows when the item
     * shows it. A missing title falls back to the URI or to "". A non-empty result is wrapped in
     * R.string.listening_to; an empty one is returned as is.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;

                        if (haveAlbum) {
                            trackTitle += ", ";
                            trackTitle += album;
                        }

                        if (haveYear) {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;

                        if (haveYear) {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.showsUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = audioItem.url;
                } else {
                    trackTitle = "";
                }
            }
        }

        trackTitle = (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";

        return trackTitle;
    }

    /**
     * Item ids of -1 go straight to the superclass. Otherwise the group id selects the action for
     * the row and the result is true, except that unknown groups return the superclass's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int groupId = item.getGroupId();

        int position = item.getItemId();
        if (position != -1) {
            switch (groupId) {
                // Ringtone, notification and alarm all ask for write-settings access first when it
                // is missing, and then for storage permission.
                case Menu.FIRST:
                {
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 1:
                {
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                        } else {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                        }
                    }

                    break;
                }

                case Menu.FIRST + 2:
                {
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                        } else {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                        }
                    }

                    break;
                }

                case Menu.FIRST + 3:
                {
                    if (shareEnabled) {
                        Intent intent = null;

                        String trackTitle = "";

                        // Builds share text for the chosen row, falling back to the default text.
                        // A missing playlist or item shows a toast instead.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                trackTitle = buildListeningText(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            ShareTextHelper.getDefaultText(this, sourceId));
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
                }

                case Menu.FIRST + 5:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();

                            // Records the item, then shows the progress dialog; onPrepareDialog
                            // for that dialog starts the fetch.
                            gettingTrackInfo = audioItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 10:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are downloaded. The request goes
                            // through the bound cache service when present, otherwise through a
                            // DOWNLOAD intent. Group FIRST+10 asks for auto-play after download
                            // and FIRST+11 does not.
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }

                                    getAudioEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }

                case Menu.FIRST + 11:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                case Menu.FIRST + 12:
                {
                    // Cancelling a download needs the bound cache service; no intent fallback
                    // exists here.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }

                    break;
                }

                case Menu.FIRST + 13:
                {
                    // Groups FIRST+13 and FIRST+14 both play the chosen row.
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case Menu.FIRST + 14:
                {
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case Menu.FIRST + 15:
                {
                    // Pause and stop are sent only when the row is the current track of the
                    // playlist the service is playing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio265957.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 16:
                {
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio265957.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 17:
                {
                    // Resets the stored position of the row to 0. For the current track it also
                    // seeks the service to 0. The list repaints when anything changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameCurrentService = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                        boolean changedCache = false;

                        if (sameCurrentService) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(position), 0);
                            }
                            changedCache = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(position), 0);
                            changedCache = true;
                        }

                        if (changedCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case Menu.FIRST + 18:
                {
                    // Deletes the cached file for the row, through the bound service or through a
                    // DELETE intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and map to ringtone, notification
     * and alarm. An empty grantResults array counts as not granted. The pending request is cleared
     * afterwards whatever the code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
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
     * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
     * missing file triggers expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or plays the old local one. In that case the service is pointed at the
                // new list afterwards.
                boolean currentTrackLoaded = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio265957_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The stored modes override whatever modes the loaded file held.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved straight back, so the file holds the modes just applied.
                    savePlaylist();

                    if (currentTrackLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service already paused on this playlist gets the blinking time text at
                    // once.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentTrackLoaded = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like PLAYLIST_LOADED except that nothing is saved here, because the
                // expand request already asked the manager to save.
                Playlist expandedPlaylist = Audio265957_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentTrackLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws for a status that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
     * Every broadcast is ignored unless the service plays this playlist, so playback of another
     * list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null
                    // or an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                    switch (state) {
                        // Stopped resets position and buttons, stops the time blink and clears
                        // the title unless it already shows the "no track" text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitleText("");
                            }

                            break;
                        // While preparing, the title comes from the service and the pause button
                        // shows, as if playing; the blink stops and the position resets to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar refreshes the range and restarts the progress loop, which
                        // ends when playback stops.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // The play button returns and the time text starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }

                    // Rows are repainted after every state change, so row state drawn by the
                    // adapter stays current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    // Applied only when a seek bar is already cached.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no-track string. While stopped, a
                    // title that is not the no-track string is blanked instead.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reuses one Toast, so each call changes its text and shows it again instead of creating a new
     * one. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Binds with auto-create, which creates the service without starting it. The null checks on
     * each receiver keep a repeated onStart from registering it twice. The final updateSeekBar
     * leaves the bar disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, Audio265957.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll row and playback state are stored every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. It saves an expanded playlist unless the manager is busy saving or
     * expanding, cancels the cache sync, unbinds the service, unregisters the receivers, and drops
     * the cached title view and seek bar so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio265957_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the control bar's colour alone. The foreground goes to
     * applyToolbarTheme, where -1 means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    /**
     * Keys must match the ones read in onCreate, including "LastBad7Html". The scroll offset is
     * captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Only expandable playlists are refreshed here. EXPANDED status expands again; SAVED reloads
     * the file with a one-day limit (1000 × 60 × 60 × 24 = 86,400,000 ms). Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio265957_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * Can be called from a task callback, so the dialog work is posted to the handler. The task
     * fields are cleared at once, so a cancel arriving later finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackMetadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // Compared by reference with TrackInfo2.empty(). With metadata, the title
                    // becomes the item title, two line separators, and the song title when there
                    // is one; the status text lists the online state, listeners, peak, maximum and
                    // bitrate, one per line.
                    if ((trackMetadata != null) && (trackMetadata != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = (trackMetadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        trackInfoShoutcast += lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        trackInfoShoutcast += lineSeparator;

                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections. The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so that onPrepareDialog fills the views.
                    showingTrackInfo = true;

                    Audio265957.this.showDialog(TRACK_INFO_DIALOG_ID);

                    // A live URL that gave no metadata is remembered, so the next request for it
                    // skips the fetch.
                    if (audioItem.source.isLive() && isNewBadHtml(audioItem.url) && (trackMetadata == null || trackMetadata == TrackInfo2.empty())) {
                        lastBadHtml = audioItem.url;
                    }
                }

            });
        }
    }

    /**
     * Negative positions, such as -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Play gives the service the playlist and sends the current index, or 0 with no playlist. Prev
     * and next go to the service when it plays this playlist; otherwise they only move the local
     * selection and repaint. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a status toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio265957.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio265957.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio265957.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (itemId == R.id.prev) {
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio265957.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio265957.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio265957.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio265957.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * The preference read returns SEQUENTIAL when nothing is stored, so the fallbacks below run
     * only when getSharedPreferences gives null. The order is playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(shuffleModePreferenceName, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same pattern as getShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(repeatModePreferenceName, Playlist.RepeatMode.OFF.name()));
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

    private Toast toast = null;

    /**
     * Each tick copies the service position to the bar and time text, with -1 shown as "0:00". It
     * reposts only while playing, so the loop ends on pause or stop, and it also ends when onStop
     * has cleared the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_TIME_MILLIS);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return appInfoHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the control bar, connects the buttons to onClick, sets up the list, and restores
     * saved state. It then chooses where the playlist comes from, and finally sets the volume
     * stream, attaches the ad layout, records the rotation and applies the default toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265957_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached buttons are kept, so updatePlayPauseButtons later finds them without another
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the values written by onSaveInstanceState. A restored title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingProgressStart = false;

        // When the manager is idle, an expandable playlist is loaded from file and a fixed one is
        // built synchronously from the resource arrays. When the manager is already working, only
        // the flags are set for a fresh start, and the animation resumes if it is expanding; the
        // result then arrives through the receiver registered in onStart.
        if (!Audio265957_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio265957_track_types, R.array.Audio265957_track_files);
            playlistExpandable = expandable;

            if (expandable) {
                needRefreshAction = true;

                // Reload a cached playlist up to a day old unless track info is being shown or fetched.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && gettingTrackInfo == null) {
                    maxAgeMillis = 1000L * 60 * 60 * 24;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = playlistPath;
                playlistExpander = playlistExpander.withResources(this, R.array.Audio265957_track_files, R.array.Audio265957_track_titles, R.array.Audio265957_track_descriptions, R.array.Audio265957_track_types);
                playlistExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();

                playlist = playlistExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio265957_track_types, R.array.Audio265957_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            if (Audio265957_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.attach(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * The info dialog clears showingTrackInfo on OK and on cancel. Cancelling the progress dialog
     * cancels the fetch and removes the dialog, but only while a task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog, each section's heading, divider and
     * text are shown with their text or hidden when the text is empty. For the progress dialog,
     * the fetch for gettingTrackInfo is started here.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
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
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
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
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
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
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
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
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post, so it runs after layout, when the
                            // content height is known.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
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
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG_ID) {
            // Live items use MetadataTask unless the URL recently returned nothing. Assets use
            // AssetTrackInfoTask and other files use RemoteTrackInfoTask. Every path ends in
            // showTrackInfo or removes the progress dialog.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.url)) {
                        gettingTrackInfo = audioItem;

                        TaskCallback<TrackInfo2> taskListener = new TaskCallback<TrackInfo2>() {
                            @Override
                            public void onTaskComplete(final TrackInfo2 trackMetadata) {
                                showTrackInfo(audioItem, trackMetadata);
                            }

                            public void onTaskEmpty() {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }

                            public void onTaskCancelled() {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            gettingTrackInfo = null;
                                            trackInfoTask = null;
                                        }
                                    });
                                }
                            }
                        };

                        MetadataTask shoutcastTask = new MetadataTask(taskListener);

                        trackInfoTask = shoutcastTask;

                        shoutcastTask.execute(new String[] { audioItem.url });
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;

                    // The tags are shown by the screen's track info callback.
                    TaskCallback<AudioItem> taskListener = new TaskCallback<AudioItem>() {
                        @Override
                        public void onTaskComplete(final AudioItem trackMetadata) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            new ShowTrackInfoCallback(Audio265957.this, audioItem).onTaskComplete(trackMetadata);
                        }

                        public void onTaskEmpty() {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }

                        public void onTaskCancelled() {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        gettingTrackInfo = null;
                                        trackInfoTask = null;
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(taskListener);

                        trackInfoTask = assetInfoTask;

                        try {
                            String fileUri = audioItem.url;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; with a
                            // null or empty folder the URL alone is used.
                            String assetPath = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + fileUri : fileUri;

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileInfoTask = new RemoteTrackInfoTask(taskListener);

                        trackInfoTask = fileInfoTask;

                        fileInfoTask.execute(new String[] { audioItem.url });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Cancels a running fetch so that no result is delivered to this activity later, and drops the
     * service and item references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Background pass that reconciles cache entries with the playlist and with the service state.
     * It returns whether anything changed, and onPostExecute repaints the list in that case unless
     * the task was cancelled. activity must be set before execute, because doInBackground
     * dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio265957 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When canDeleteUnused is false, available is false for every downloaded entry, so
                // each one is marked not downloaded.
                boolean canDeleteUnused = CacheSettings.isDownloadCheckEnabled();
                boolean canDownloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item.
                    AudioItem audioServiceItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int itemIndex = 0; (itemIndex < count) && (!isCancelled()); itemIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String uri = audioItem.url;

                            boolean isCurrentTrack = audioItem.isSameTrack(audioServiceItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean available = canDeleteUnused && cacheFileExists(activity, uri);

                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // except live or non-downloadable items.
                                if (canDownloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlayingPlaylist) || (!isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isPlayingPlaylist) {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other state
                                // leaves it unchanged.
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int itemIndex = 0; (itemIndex < count) && (!isCancelled()); itemIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String uri = audioItem.url;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean available = canDeleteUnused && cacheFileExists(activity, uri);

                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * The list is repainted only when a change was reported and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object booleanObject) {
            Boolean changedValue = (Boolean) booleanObject;
            if (!isCancelled()) {
                if (changedValue.booleanValue()) {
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
