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
import android.support.v7.app.AlertDialog;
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
 * Handles the control buttons through onClick and the rows of the list through the PlaylistAdapter
 * item-click and context-menu callbacks, so a single instance is passed to the adapter as all of
 * its listeners in refreshPlaylistView.
 */
public class Audio265953 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen uses the same helper; it is read only by
     * isParentReachable, which asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker appInfoHelper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * These request codes do two jobs: they are passed to requestPermissions and matched again in
     * onRequestPermissionsResult, and they pick which kind of sound setRingtoneFromItem sets. They
     * differ from each other and from CHANGE_SETTINGS_REQUEST, which onActivityResult uses to spot
     * the return from the system write-settings screen.
     */
    private static final int PERMISSIONS_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_FOR_ALARM = 3;
    private static final int CHANGE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the managed dialogs of showDialog. Showing the progress dialog is what starts a
     * track info load in onPrepareDialog, and the info dialog is shown once that load ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Passed to ShareTextHelper.getDefaultText whenever the share text built from a track comes
     * out empty.
     */
    int fallbackTextId = -1;
    /**
     * State of a ringtone request while it waits on a permission dialog or the settings screen.
     * pendingRequestCode is one of the three request codes and pendingRingtoneType is the playlist
     * index of the chosen item (callers pass the index here). Both hold -1 when nothing is pending
     * and are reset to -1 after every outcome: set, refused, cancelled or failed.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * When true, the next service connection or playlist refresh starts track 0; onCreate sets it
     * to false.
     */
    private boolean syncPending;
    private Toast toast = null;
    /**
     * True when the track resources describe an expandable playlist that goes through
     * Audio265953_PlaylistManager (load, expand, save) instead of being built directly in
     * onCreate. It is kept in the saved instance state and decides the work done in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * refreshNeeded keeps the refresh item in the options menu. progressActive records that a
     * refresh animation was requested before that menu item existed, so that onCreateOptionsMenu
     * can start it once the item is there.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    /**
     * Starting tints, replaced by applyThemeColors, which onCreate calls and onToolbarSwatchReady
     * calls again once the toolbar colours are known.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle; it is saved with the instance state and
     * compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Binding flags for the player service. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a bind that has been requested but not yet connected is
     * undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected. With the defaults shown, only the share entry is added; ringtone,
     * notification and alarm entries appear only once these are set to true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true, the share menu item is always shown as an action with the share icon; when false,
     * it is removed from the menu.
     */
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by the blink runnable on each run, so the current time text alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * True while the track info dialog should be on screen; cleared by its OK button or by
     * cancelling it, and saved in the instance state so a recreated activity knows the dialog was
     * open.
     */
    boolean showingTrackInfo;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Background task that checks cache entries against files and playback state; onStop cancels
     * it and clears the field.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, written by onTrackInfoReady and read by onPrepareDialog.
     * They are saved and restored with the instance state, together with the scroll offset, so the
     * dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is being fetched. It is saved as a parcelable, so after recreation
     * the progress dialog's onPrepareDialog finds it again and starts a new load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader; kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty, so a later request for the same
     * URL shows its info at once without fetching. It is volatile because a loader on another
     * thread may read it while the UI thread writes it.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;

    private CacheLoadTask cacheSession;

    /**
     * Created while the activity is being constructed, so it posts to that thread's looper;
     * onTrackInfoReady and the info loaders use it to get results onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Keeps the activity and the player service in step. On connect it takes the service instance,
     * enables the seek bar, and merges the two playlists before it refreshes the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder objref) {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceReference.
            ServiceBinder binder = (ServiceBinder) objref;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player shows the current time blinking, as the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // If the service has no tracks, it is given this playlist without autoplay. If it
            // already holds the same playlist, the activity adopts the service's instance so both
            // share one object, with its current index and playback state, and the adapter is
            // pointed at it. If the service is playing a different playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Starts the first track once a connection exists, because playTrackAt does
                // nothing while audioService is null.
                if (syncPending) {
                    playTrackAt(0);
                    syncPending = false;
                }
            }
            // The indicators are drawn from the stored preferences and not from the service, so
            // they show what the user last chose.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is stored and switched to this screen's own cache file,
     * so cache lookups in this activity use entries kept for this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder objref) {
            ServiceBinder binder = (ServiceBinder) objref;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            String cacheFilename = "Audio265953_cache.dat";
            cacheService.switchCache(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A cache load session cannot outlive the service it was made for, so it is dropped
            // with the connection.
            cacheSession = null;
        }
    };

    //
    // Blinking current time text
    //

    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the current time view has been looked up. Each run shows the view
            // if the flag is true and hides it if false, then flips the flag, so successive runs
            // alternate.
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

    //
    // Track info
    //

    private String buildNowPlayingText(AudioItem item) {
        // Builds the listening_to text. With title "Song", artist "Band" and year "1999", the
        // inner text is "Song (Band, 1999)", and a stream then adds a space and its URI. Without a
        // title only the URI is used, with no details. When there is no text at all, an empty
        // string is returned, so callers can use their fallback.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The details in parentheses keep the order artist, album, year, with each missing
                // part left out: with only album "Live" and year "2001" the text is "Song (Live,
                // 2001)", and with only the year it is "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // The URL is added only when the item says it should be shown, and a single space
                // separates it from the title part.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Callers treat an empty string as "build your own fallback", so the listening_to wrapper
        // is only added around non-empty text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    //
    // Playlist
    //

    private void requestStoragePermissionThenSet(int rtype, final int index) {
        // Second step of setting a sound, after write-settings access has been checked. The choice
        // is stored first so a permission result that arrives later can finish it. If storage
        // permission is missing, it is requested, with the confirm dialog first when the system
        // says an explanation is due, and the answer comes back in onRequestPermissionsResult. If
        // the permission is already held, the sound is set at once.
        pendingRequestCode = rtype;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener gets both buttons of the confirm dialog, so
                                // only the positive button goes on to the request; the negative
                                // button, and anything else, drops the pending choice.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used as the permission
                                        // request code, which is how onRequestPermissionsResult
                                        // later knows which kind of sound to set.
                                        ActivityCompat.requestPermissions(Audio265953.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rtype);
            }
        } else {
            // Request codes map to RingtoneManager types here; any other code sets nothing, but
            // the pending state is still cleared below.
            switch (rtype) {
                case PERMISSIONS_REQUEST_FOR_RINGTONE:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_FOR_NOTIFICATION:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_FOR_ALARM:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds. The answer comes as a broadcast: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED makes the receiver expand a fresh one. Callers pass 0 or one day, 1000 *
     * 60 * 60 * 24 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge) {
        String action = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.action.LOAD";
        Intent startIntent = new Intent(action, null, this, Audio265953_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265953_playlist.json");
        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }
    /**
     * Receives a finished info load, possibly off the UI thread. The task references are cleared
     * at once so a cancel does not act on a finished task, and the dialog work is posted to the
     * handler. A null or empty info shows just the item title; a real info adds the song title and
     * a block of stream statistics.
     */
    void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String separator = System.getProperty("line.separator");
                    // The empty check compares references, so only the very instance returned by
                    // TrackInfo2.empty() counts as empty, besides null.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The song title goes below the item title after a blank line: with title
                        // "Radio" and song "Tune", the text is "Radio", two line separators, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the line separator: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners, then
                        // bitrate.
                        trackInfoShoutcast = (info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate,
                                info.bitrate)
                        ;
                    }
                    // Cleared so onPrepareDialog hides the artist, year and album rows; this path
                    // only fills title, statistics and description.
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog makes onPrepareDialog run, which copies the fields set above into
                    // the dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    // Remembers a live URL that gave no metadata, so the next request for it skips
                    // the fetch and comes straight back here with empty info.
                    if (isNewHtml(item.url) && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Shows the shuffle state: shuffle on gets the primary tint, sequential or any other mode gets
     * the shuffle icon with the secondary tint. Nothing happens when the button is not in the
     * layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) Audio265953.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the shuffle mode of the activity's playlist and of the service's playlist, shuffling
     * each when the mode is SHUFFLE, then updates the indicator, stores the mode and shows the
     * toast text if there is any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list has the same tracks as the activity's list, it is not
                // shuffled again here; otherwise it is shuffled on its own.
                boolean playlistsMatch = (this.playlist != null && serviceList.hasSameTracks(playlist));
                if (!playlistsMatch) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is written to the shared preferences file that loadShuffleMode reads, under
        // PLAYLIST_MODE as the enum name, and commit writes it before returning, so the next read
        // already sees it.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev540217.app748421.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // The menu path passes null and so gives no toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat state: ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon,
     * both with the primary tint; OFF and any other mode use the repeat icon with the secondary
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the repeat mode on the service and on the activity's playlist, updates the indicator
     * and stores the mode under REPEAT_MODE for loadRepeatMode. Either holder may be null, and the
     * stored value still changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev540217.app748421.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it has to switch on the button id; back or
     * a touch outside goes to cancelListener. The dialog is built and shown in one step and no
     * reference to it is kept.
     */
    private void showConfirmDialog(String prompt,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when the service reference exists, the activity has a playlist, and the two are
     * the same playlist by isSamePlaylist. Service controls and broadcast handling are gated on
     * this, so commands never go to a service that is playing a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when something is playing and it is this playlist; in every other
        // case play is shown. Exactly one of the two buttons is visible once both are found.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) apps could write system settings without asking, so true is
     * returned; from 6.0 on the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true when the device reports a phone radio, and also when there is no telephony
     * service at all; only a service that reports PHONE_TYPE_NONE gives false. A false result
     * hides the ringtone entry and refuses to set a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
     * behind it. Empty or null text shows nothing.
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
     * With a refresh item in the menu, its action view is expanded to show progress. Without one,
     * the request is recorded in progressActive so onCreateOptionsMenu starts it when the menu is
     * built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Also clears progressActive, so a menu built later does not start a finished animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Looks up the seek bar again on every call, since onStop sets the field to null. The bar is
     * enabled only while the service is playing this playlist. When there is a track, it gets the
     * duration as its maximum and the position as its progress, with -1 shown as "0:00", and while
     * playing the progress updater is scheduled to run in 1000 ms.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only written when the view field is null; playTrackAt and
                    // onStop set it to null, so the title is refreshed after a track change or a
                    // restart.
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
                // A new listener is set on each call. Only drags by the user seek, and only when
                // the service is playing this playlist, but the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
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

    /**
     * Updates the bar and current time from the service and posts itself again after 1000 ms while
     * the service is playing. The chain ends when playback stops or when the service or seek bar
     * reference becomes null, as it does in onStop.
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

    /**
     * True for a URL that is not null and is not the one remembered in lastBadHtml;
     * onPrepareDialog fetches metadata only for such URLs.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty URI, then checks the cache service's path for
     * that URI on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * First step of setting a sound when writing system settings is not yet allowed. It stores the
     * choice and asks for confirmation; OK opens the system screen that lets this package write
     * settings, with CHANGE_SETTINGS_REQUEST, and onActivityResult continues to the storage
     * permission step on return. Cancel or dismissal drops the choice.
     */
    private void requestWriteSettingsThenSet(final int rtype, final int index) {
        pendingRequestCode = rtype;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                                startActivityForResult(intent, CHANGE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The view is looked up once and then kept; nothing happens when the layout lacks it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Picks the tints for the controls and applies them. A color of -1 takes the primary tint from
     * the toolbar theme, leaving the previous value when the theme attribute is 0; any other color
     * is used as given. The secondary tint is derived from the primary through the toolbar theme,
     * or equals the primary when there is none. Buttons, title and time texts use the primary
     * tint; the shuffle and repeat indicators use the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context styledContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryTint = ThemeUtils.getPrimaryColor(styledContext);
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context styledContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryTint = ThemeUtils.getSecondaryColor(styledContext, primaryTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) Audio265953.this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) Audio265953.this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        imageView = (ImageView) Audio265953.this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) Audio265953.this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Last step of setting a sound. External storage must be mounted, a playlist must exist, the
     * index must be valid, the item must not be a live stream, and a ringtone also needs a phone;
     * each failed check shows a long toast. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the RingtoneManager type, and its result broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemPosition, int rtype) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemPosition) ?
                        playlist.getItem(itemPosition) : null);
                if (item != null) {
                    if (item.source.isLive()) {
                        // getTypeName throws for a type other than the three RingtoneManager
                        // kinds, so rtype must be one of them when these messages are built.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(rtype)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (rtype == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
                        startIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", rtype);
                        startService(startIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(rtype)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view once; the blink runnable and onServiceConnected depend on this field being
     * set before they can act.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays the track at position of the activity's playlist. The current index is moved even when
     * nothing can play, but the service is told only when the adapter has an item there and the
     * service reference exists. The service gets this playlist without autoplay and a play intent
     * with the index. The title view field is cleared so updateSeekBar writes the new title, and a
     * fresh bind is made if the connection was lost.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, Audio265953.this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");

    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int rtype) {
        String s = "";
        switch (rtype) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + rtype);
        }
        return s;
    }

    /**
     * Records the text in statusText as well, so it survives recreation through the saved instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //
    // Event handlers
    //

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265953_activity_title);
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
        return appInfoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop send the matching action intent
     * to the service. Previous and next go through the service only while it plays this playlist;
     * otherwise they just move the playlist's own index and redraw the list. Shuffle flips the
     * stored mode, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed the activity's playlist before every play, and starts
                    // from the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent playIntent = new Intent(action, null, Audio265953.this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, Audio265953.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, Audio265953.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action, null, Audio265953.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Without a service playing this list, only the highlighted row changes;
                        // redrawing the adapter shows the moved index.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, Audio265953.this,
                            audioService.getClass());
                    startService(nextIntent);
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
                // Anything other than SEQUENTIAL turns shuffle off, so a click from shuffle mode
                // always goes back to sequential.
                Playlist.ShuffleMode sm = loadShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = loadRepeatMode();
                switch (currentMode) {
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
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu.
     * RecyclerView.NO_POSITION goes to the superclass, as does any group not listed. Every listed
     * group returns true even when its flag or a null check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings access is checked first; without it the settings screen is
                    // shown, and its return in onActivityResult continues to the storage
                    // permission and the actual set.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_FOR_RINGTONE, index);
                        }
                    }
                    consumed = true;
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_FOR_NOTIFICATION, index);
                        }
                    }
                    consumed = true;
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_FOR_ALARM, index);
                        }
                    }
                    consumed = true;
                    break;
                case 4:
                    // Shares the item's listening_to text, or the default text when the item gives
                    // none. A null playlist or item shows a toast and nothing is shared.
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String text = buildNowPlayingText(currentItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ShareTextHelper.getDefaultText(this, fallbackTextId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    consumed = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 =
                                playlist.getItem(index);
                        if (item2 != null) {
                            item2.source.isLive();
                            // Only the item is stored here. Showing the progress dialog runs
                            // onPrepareDialog, which starts the matching loader for this item.
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    consumed = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 =
                                playlist.getItem(index);
                        if (item2 != null) {
                            // Groups 11 and 12 download a downloadable, non-live item, with and
                            // without autoplay. A bound cache service is called directly;
                            // otherwise the DOWNLOAD action is sent to AudioCacheService as an
                            // intent with the URL and the autoplay flag.
                            if (item2.isDownloadable() && !item2.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item2.url, false, true);
                                } else {
                                    String action = "com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD";
                                    Intent cacheIntent = new Intent(action, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
                                    cacheIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 =
                                playlist.getItem(index);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item2.url, false, false);
                                } else {
                                    String action = "com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD";
                                    Intent cacheIntent = new Intent(action, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
                                    cacheIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; with no binding nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 =
                                playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                    consumed = true;
                    break;
                case 14:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the service is playing this playlist
                    // and the chosen row is its current index; for other rows the entry does
                    // nothing.
                    boolean isCurrentTrack = (audioService != null) ?
                            (playlist != null) && playlist.isSamePlaylist(
                                    audioService.getPlaylist()) && playlist.isCurrentIndex(index)
                            : false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        final Intent pauseIntent = new Intent(action, null, Audio265953.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    consumed = true;
                    break;
                case 17:
                    isCurrentTrack = (audioService != null) ?
                            (playlist != null) && playlist.isSamePlaylist(
                                    audioService.getPlaylist()) && playlist.isCurrentIndex(index)
                            : false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        final Intent stopIntent = new Intent(action, null, Audio265953.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    consumed = true;
                    break;
                case 18:
                    // Restart (18) seeks the current track to 0; for other tracks it only resets
                    // the stored cache position, which needs a bound cache service. The list is
                    // redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) ? true : false;
                        boolean playbackChanged = false;
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(index), 0);
                            }
                            playbackChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(index), 0);
                            playbackChanged = true;
                        }
                        if (playbackChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item2 =
                                playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                // Deletes the cached file for the item, through the bound service
                                // if there is one, otherwise with a DELETE intent to
                                // AudioCacheService.
                                cacheService.deleteCache(item2.url);
                            } else {
                                String action = "com.mivorio.dev540217.app748421.AudioCache.action.DELETE";
                                Intent cacheIntent = new Intent(action, null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Sets up the controls and list, restores instance state, then decides where the playlist
     * comes from. If the playlist manager is idle, an expandable playlist is loaded through it and
     * any other playlist is built here from resource arrays and shown at once. If the manager is
     * busy, the playlist arrives later by broadcast, and the refresh animation runs while it
     * expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265953_activity_title);
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // A stub that inflates to nothing is hidden so it takes no space.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check here and in
        // later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoRestored = false;
        if (savedInstanceState != null) {
            // Every key read here is written in onSaveInstanceState, and the two must stay spelled
            // alike, including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a track info load was cut off by recreation, which counts like
            // an open dialog when choosing the load age below.
            trackInfoRestored = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        syncPending = false;
        if (!Audio265953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio265953_track_types,
                    R.array.Audio265953_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An open or interrupted track info dialog asks for a max age of 0 instead of one
                // day (86,400,000 ms).
                long maxAge = (showingTrackInfo || trackInfoRestored) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built here with the same path, modes and class name that expandPlaylist uses,
                // plus the resource arrays, so the list can be shown at once without a round trip
                // through the manager.
                expander.path = "Audio265953/playlist_748421_540217_265953";

                expander = expander.withResources(this,
                        R.array.Audio265953_track_files,
                        R.array.Audio265953_track_titles,
                        R.array.Audio265953_track_descriptions,
                        R.array.Audio265953_track_types);

                expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            boolean isProgressAction = false;
            // Only a fresh start recomputes these; after recreation the values restored from the
            // bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio265953_track_types,
                        R.array.Audio265953_track_files);
                refreshNeeded = playlistExpandable;
            }
            isProgressAction = Audio265953_PlaylistManager.isExpanding(this);
            if (isProgressAction) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Display rotation seen in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog can fill it on every show; OK or cancel clears showingTrackInfo. Cancelling
     * the progress dialog cancels the running loader and removes the dialog, so the next show
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * The share item is shown as an action with its icon when sharing is on and removed otherwise.
     * The refresh item stays only while refreshNeeded holds; keeping it lets startRefreshAnimation
     * use it, and an animation recorded earlier in progressActive starts now. The result comes
     * from the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The loader is cancelled so a late result does not post dialog work into a destroyed
     * activity, and the service reference is released.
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
     * Handles the options menu. Refresh saves scroll and playback state before expanding the
     * playlist again. Share builds its text from the service's current track, or from the
     * playlist's current item when nothing is playing. The shuffle items leave itemHandled false,
     * so their result comes from the superclass, and the repeat items act only when there is a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                String text = "";
                // The service's track title counts only when it is non-empty and not the no_track
                // text; a live item then has its URL added after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.source.isLive()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Any path that produced no text falls back to the default share text, so the
                // share sheet never opens with an empty message.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ShareTextHelper.getDefaultText(this, fallbackTextId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, Audio265953.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position, playback state and current track are written on every pause, so
     * refreshPlaylistView can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, the title is shown (or a no-title message) and each of the artist,
     * album, year, statistics and description sections is hidden, heading and line included, when
     * its text is empty. For the progress dialog, this is where the load for pendingTrackInfoItem
     * starts, so it also restarts after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view1;
        View view2;
        if (id == DIALOG_TRACK_INFO) {
            // The fields are copied in only while the dialog is meant to be open and its view was
            // built by onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.artist_heading);
                view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the text has been laid out;
                            // scrolling at once would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else {
            if (id == DIALOG_TRACK_INFO_PROGRESS) {
                if (pendingTrackInfoItem != null) {
                    AudioItem pendingItem = pendingTrackInfoItem;
                    // A live item with a new URL is fetched by MetadataTask; a URL already known
                    // to give nothing goes straight to onTrackInfoReady with empty info.
                    if (pendingItem.source.isLive()) {
                        if (isNewHtml(pendingItem.url)) {
                            pendingTrackInfoItem = pendingItem;
                            Audio265953_MetadataListener callback = new Audio265953_MetadataListener(this, pendingItem);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(pendingItem.url);
                        } else {
                            onTrackInfoReady(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        Audio265953_TrackInfoLoadedCallback callback = new Audio265953_TrackInfoLoadedCallback(this,
                                pendingItem);
                        // An asset is opened under the playlist folder when there is one: folder
                        // "sounds" and url "a.mp3" open "sounds/a.mp3". If it cannot be opened,
                        // the task is dropped and a runnable is posted to show the info without
                        // loading.
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String name = pendingItem.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio265953_ShowTrackInfoRunnable(this,
                                            pendingItem));
                                }
                            }
                        } else {
                            // Any other item is loaded from its URL by RemoteTrackInfoTask.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(pendingItem.url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio265953_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat menu entries that match the stored modes, with an unknown
     * repeat mode shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int modeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int modeItemId;
                switch (mode) {
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is read, since each request asks for the single storage
     * permission. A denial sets nothing, and the pending choice is cleared for every request code,
     * including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the manager-backed playlist is refreshed on return: an EXPANDED status expands
        // again, and a SAVED status reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio265953_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long interval = 1000 * 60 * 60 * 24;  //1 day
                loadPlaylist(interval);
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
        // Marks that the activity is going through a configuration change; onPause sets the flag
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing, so the offset from an earlier restore is written again otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent, unless a bind exists or is under way, and
     * registers the three receivers, each guarded by a null check so a second start does not
     * register twice. updateSeekBar runs here, and runs again from onServiceConnected once the
     * service is available.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PlayerType type = PodcastPreferences.getPlayerType(this);
        playerType = type;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves the playlist through the manager unless the manager is already saving or expanding it,
     * then undoes everything onStart set up. The cached seek bar and title view are cleared so the
     * next start looks them up again, which also ends the progress updater chain.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio265953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A completed or pending bind is undone here.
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' colour as it is; the foreground colour goes to
     * applyThemeColors, where -1 means taking the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads REPEAT_MODE, with OFF by default. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant. The fallbacks to the playlist, the service and OFF
     * apply only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev540217.app748421.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same
     * exception for an unknown name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev540217.app748421.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Builds a fresh playlist with the stored modes and hands it to the manager through
     * setCurrentPlaylist before starting the EXPAND action. The intent also carries the resource
     * array ids, the playlist file name and a flag to save after expanding. The expanded list
     * arrives later through a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        String action = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.action.EXPAND";
        Intent startIntent = new Intent(action, null, getApplicationContext(),
                Audio265953_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265953/playlist_748421_540217_265953";

        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio265953_PlaylistManager.setCurrentPlaylist(newPlaylist);

        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio265953_track_files);
        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio265953_track_titles);
        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio265953_track_descriptions);
        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio265953_track_types);
        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                "Audio265953_playlist.json");
        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(startIntent);
        startRefreshAnimation();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; RecyclerView.NO_POSITION, for example an empty
            // list, is stored as 0.
            int firstVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            // These keys go to the activity's own preferences, not to the shared file that holds
            // the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The manager is given the current playlist through setCurrentPlaylist before the SAVE intent
     * starts, and the intent names the file to write.
     */
    private void savePlaylist() {
        String action = "com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.action.SAVE";
        final Intent startIntent = new Intent(action, null, this, Audio265953_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                "Audio265953_playlist.json");
        Audio265953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    // Hands the new playlist to the service, carrying over the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service list does not match the activity's old playlist and is also not
                // the same playlist as the new one, the service is playing something else and
                // keeps its own list.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise that item is looked up in the new list, first as an
                    // item and then by its URL, and -1 means it was not found, which leaves the
                    // new list's index unchanged.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if ((serviceIndex == -1)
                            || !AudioItem.isSameItem(serviceList.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, so the new list
                // shows playing or paused the way the service reports it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and swapping
     * its playlist after that. It scrolls to the row saved by savePlaybackState. When syncPending
     * is set, track 0 starts if the service is stopped, or paused on a different playlist.
     */
    void refreshPlaylistView() {
        SharedPreferences prefs;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio265953);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            if (syncPending && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldStartPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch);
                if (shouldStartPlaying) {
                    playTrackAt(0);
                }
                syncPending = false;
            }
        }
    }

    /**
     * Runs off the UI thread and reconciles the cache service's entries with files on disk and
     * with the player's state. host must be set before execute, since the task reaches the
     * activity only through it. The result is a Boolean telling whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio265953 host;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            if (host.playlist != null && host.cacheService != null) {
                // A downloaded entry stays downloaded only when the download check is enabled and
                // the cached file exists; if the check is disabled, every downloaded entry is
                // marked not downloaded.
                boolean preferExtDownload = CacheSettings.isDownloadCheckEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean isCurrentPlaylist =
                            host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with the empty
                    // item instead of the service's current one.
                    AudioItem currentItem = isCurrentPlaylist ?
                            host.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    final int count = host.playlist.size();
                    // Each pass checks isCancelled, so cancelling in onStop stops the loop at the
                    // next item.
                    while (i < count && !isCancelled()) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (host.cacheService.contains(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = (preferExtDownload
                                            && host.cachedFileExists(uri));
                                    if (!exists) {
                                        host.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a queued, downloadable, non-live item is
                                // downloaded without autoplay. An entry left PLAYING or STREAMING
                                // that is not the service's current item is set back to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            host.cacheService.download(item.url, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while playing, depending on whether the service streams, and PAUSED
                            // while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without a player service, only the downloaded-file check runs.
                    int i = 0;
                    final int count = host.playlist.size();
                    while (i < count && !isCancelled()) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (host.cacheService.contains(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = (preferExtDownload
                                            && host.cachedFileExists(uri));
                                    if (!exists) {
                                        host.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                        ++i;
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheChanged = ((Boolean) result).booleanValue();
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && cacheChanged && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Receives the player service's broadcasts and drops all of them unless the service is playing
     * this playlist. The STATE extra must be the name of a PlaybackState constant, since valueOf
     * throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing resets the time to "0:00" and shows the pause button and the
                        // service's title; blinking is stopped with the time left visible, since
                        // blinking may have hidden it.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the title is cleared unless it already reads no_track, so the
                        // last track's name does not stay on screen.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing re-reads the seek bar, which also schedules the progress
                            // updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                    }
                    // Every state change redraws the list so the row for the playing track shows
                    // the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text becomes no_track. While the service is stopped, a
                    // title other than no_track is cleared.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's two result actions and unregistered in
     * onStop.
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
     * Applies the playlist manager's results. Loaded and expanded lists are read from
     * getCurrentPlaylist, given the stored modes, synced to the service, shown and indicated. A
     * failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; a service with no list counts as current.
                boolean isCurrentList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio265953_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded list is saved again right away; the expanded case skips this
                    // because the EXPAND intent already asked the manager to save.
                    savePlaylist();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so a fresh list is expanded and the result comes back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio265953_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app748421.Audio265953.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

}
