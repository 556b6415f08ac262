/*
 * Runs a playlist screen for an audio player. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and controls playback by binding to AudioService and
 * sending it intents for play, pause, stop, previous and next. AudioService and
 * Audio265951_PlaylistManager report back through receivers registered in onStart. Those receivers
 * replace the playlist, redraw the rows and update the seek bar, the title text and the play and
 * pause buttons. Shuffle and repeat modes are kept in a named preferences file and copied onto
 * both the screen's playlist and the service's. Context menu actions chain a write-settings check
 * and a storage permission check before a track goes to SetRingtoneService, and two numbered
 * dialogs fetch and show track details.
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

/**
 * Takes clicks on its own control buttons through onClick, and row taps and row context menus
 * through the two PlaylistAdapter callbacks. refreshPlaylistList passes the activity itself three
 * times when it builds the adapter, so all of these callbacks land here.
 */
public class Audio265951 extends
        MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * onStop cancels this task and sets it to null, so any sync pass in progress ends at its next
     * isCancelled check.
     */
    private Audio265951.PlaybackSyncTask playbackSyncTask;
    /**
     * Static, so every instance of the screen shares one checker. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The list this screen shows. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it.
     * onServiceConnected swaps it for the service's own object when both describe the same
     * playlist, so the two sides then share one instance.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded. In that case the
     * list comes from the playlist manager service, onStop saves it and onRestart may reload or
     * expand it. Saved and restored under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    // Data cache service
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects, so a load task is not kept past the end of its
     * connection.
     */
    private CacheLoadTask cacheLoadTask;

    // Now Playing
    private AudioService audioService;
    /**
     * Looked up again on every updateSeekBar and set to null in onStop, so the view is never held
     * across a stop and start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ShareTextHelper.getDefaultText whenever the share text would otherwise be empty.
     * -1 is the value it keeps here.
     */
    int defaultColorIndex = -1;
    /**
     * Holds the action code of a pending sound request: 1 ringtone, 2 notification, 3 alarm. The
     * same number is used as the permission request code. -1 means nothing is pending, and it is
     * always reset together with pendingPermissionType.
     */
    private int pendingPermissionIndex = -1;
    /**
     * Holds the playlist position of the pending sound request. -1 means nothing is pending.
     * onRequestPermissionsResult and onActivityResult read it as the index passed to
     * setAsRingtoneOrSound.
     */
    private int pendingPermissionType = -1;

    /**
     * onCreate resets it to false. While it is true, refreshPlaylistList or onServiceConnected
     * starts track 0 and then clears it.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh entry in the options menu. onCreateOptionsMenu removes that entry when
     * this is false. Set when the list is expandable and saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. startRefreshAnimation falls back to
     * refreshPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the menu existed.
     * onCreateOptionsMenu starts the animation once the item is available. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause. It marks the span
     * between those two calls.
     */
    private boolean retainingInstance;
    private static boolean firstRun = true;

    // Track Info support

    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen. The dialog's OK button and its cancel
     * listener clear it. It is saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info ScrollView. onSaveInstanceState captures it, and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is parcelled into saved state, so
     * onPrepareDialog can run the fetch again after recreation. It is cleared as soon as a result
     * or an error arrives.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. Cancelling the progress dialog or destroying the activity cancels it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream that returned no metadata, or whatever value htmlReady receives.
     * isNewBadHtml compares URLs against it, so a known empty stream opens the info dialog without
     * another fetch. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * onStart replaces the initial STREAM value with PodcastPreferences.getPlayerType on every
     * start.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * Non-null exactly while registered. onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast reused by showToast, so quick repeated messages replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyThemeColors overwrites it from onCreate and again from
     * onToolbarSwatchReady. The initializer value is used only when no theme or swatch colour is
     * available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last toolbar swatch colour. It is also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt binds only
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags are fixed in their initializers. onCreateItemContextMenu checks them before
     * adding an entry and onContextItemSelected checks them again before acting, so an action runs
     * only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitleText, even when the view was missing. It is saved and
     * restored, and the receivers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Flips on each blink step, alternating the current time view between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so it posts to the main looper. Task
     * callbacks go through it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Records the action and position first, because both the rationale dialog and the permission
     * result arrive later and need them. If WRITE_EXTERNAL_STORAGE is already granted, the action
     * runs at once. Otherwise a rationale dialog is shown when the platform asks for one, with OK
     * requesting the permission, or the permission is requested directly. Example: action 2 and
     * index 5 with the permission held calls setAsRingtoneOrSound(5, TYPE_NOTIFICATION) and then
     * clears both fields.
     */
    private void requestStoragePermission(final int action, final int index)
    {
        // The action goes into pendingPermissionIndex and the position into pendingPermissionType.
        // onActivityResult passes them back in the same order.
        pendingPermissionIndex = action;
        pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionIndex holds the action here, so the request
                                // code is 1, 2 or 3, which is the range onRequestPermissionsResult
                                // switches on.
                                ActivityCompat.requestPermissions(Audio265951.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionIndex);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining drops the pending action, so a later result or
                                // settings return does nothing.
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                            // Back or an outside tap arrives here instead of the click listener,
                            // and is treated the same as Cancel.
                            pendingPermissionIndex = -1;
                            pendingPermissionType = -1;
                    }
                });
            }
            else
            {
                // The action number is the request code, so the result callback can tell ringtone,
                // notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
            }
        }
        else
        {
            // An action outside 1 to 3 does nothing here, but the pending fields are still cleared
            // below.
            switch (action)
            {
                case 1:
                {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionIndex = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Runs the pending action only when the first result is PERMISSION_GRANTED. Request codes
     * other than 1, 2 and 3 go to the superclass. The pending fields are cleared in every branch,
     * including unrelated request codes, so a stale position can never be used by a later result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingPermissionType holds the playlist position recorded by
                    // requestStoragePermission.
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionIndex = -1;
        pendingPermissionType = -1;
    }

    /**
     * Builds share text for one item. The title comes first, then artist, album and year in
     * parentheses joined by commas, skipping empty parts. The url is appended when showsUrl() is
     * true. An item with no title uses its url alone. Example: title "Song", empty artist, album
     * "A" and year "1999" give "Song (A, 1999)" before the listening_to wrapper. A null item, or
     * one with neither title nor url, yields "", which callers replace with default text.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String nowPlayingText = "";
        if (currentItem != null)
        {
            nowPlayingText = currentItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a title alone is never followed by "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // The url is appended only on the titled path. An untitled item below uses the url
                // no matter what showsUrl returns.
                if (currentItem.showsUrl())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentItem.url;
                }
            }
            else
            {
                // Fallback when there is no title: the url alone, or "" when it is null or empty.
                String trackUri = currentItem.url;
                if (trackUri != null && trackUri.length() > 0)
                {
                    nowPlayingText = currentItem.url;
                }
                else nowPlayingText = "";
            }
        }

        // Only non-empty text passes through listening_to; otherwise the result is empty.
        nowPlayingText = (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
        // An empty result is never wrapped, so callers can test length() == 0 to pick the default
        // text.
        return nowPlayingText;
    }

    /**
     * Lower-cases the fixed text "Audio" and appends a suffix, so the result is "audio_event" on
     * every call.
     */
    private static String buildEventName()
    {
        String eventName;
        String filter = "Audio";

        eventName = filter.toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Before Android 6.0 (API 23) there is no separate per-app grant for writing system settings,
     * so true is returned. From then on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    private boolean hasTelephony()
    {
        /* Is a phone present */
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // True when the phone type is anything other than NONE, and also when no TelephonyManager
        // comes back. The ringtone menu entry and setAsRingtoneOrSound use it to refuse ringtones
        // on devices without a phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates the adapter on the first call and afterwards only hands it the current playlist. It
     * then scrolls to the row saved by savePlaybackState. If startProgressPending is set and the
     * service is known, it plays track 0 when the service is stopped, or paused on another list.
     * Does nothing at all while recyclerView is null.
     */
    void refreshPlaylistList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio265951));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position lives in the activity's own preferences from getPreferences, not
            // the shared "AudioActivity" file that holds the modes. The default 0 scrolls to the
            // top on the first run.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The flag is cleared even when nothing starts, for example while the service is
            // already playing, so the auto-start happens at most once.
            if (startProgressPending && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }

                startProgressPending = false;
            }
        }
    }

    /**
     * Stores the pending action and position the same way requestStoragePermission does. It then
     * explains the need and, on OK, opens the system write-settings screen for this package.
     * onActivityResult picks up on return with request code 50 and, if the grant now exists, moves
     * on to the storage permission step with the stored values.
     */
    private void requestWriteSettingsPermission(final int action, final int index)
    {
        pendingPermissionIndex = action;
        pendingPermissionType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The write-settings grant has no runtime permission dialog, so the system
                        // screen for the package is opened instead.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        // Request code 50 is the value onActivityResult checks.
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionIndex = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Asks Audio265951_PlaylistManager to load the saved playlist JSON, passing a maximum age in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver. Callers pass 86400000, which is 24 hours, or 0.
     */
    private void startPlaylistLoad(long ageMilliseconds)
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.action.LOAD",
                null,
                this,
                Audio265951_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265951_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /**
     * Called from the live-stream metadata callback and from onPrepareDialog. It clears the task
     * and item at once. On the main thread it then removes progress dialog 3, fills the fields
     * read by onPrepareDialog and shows info dialog 2. Artist, album and year are set to "", so
     * those sections stay hidden for streams.
     */
    void showTrackInfo(final AudioItem currentItem, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The comparison with TrackInfo2.empty() is by reference, so only the very
                    // object that call returns counts as "no metadata".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            // Example: item title "Radio" and song title "Song" give "Radio", a
                            // blank line, then "Song", because the separator is added twice.
                            trackInfoTitle = currentItem.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = currentItem.title;
                        }

                        // online != 0 picks the online string. The remaining lines format the
                        // listener counts and the bitrate through string resources, one line each.
                        trackInfoShoutcast = (trackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Set to "" instead of being left as they were, so values from a previous
                    // file-based lookup never show under a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A URL that produced no metadata is remembered here, so the next info request
                    // for it goes straight to an empty dialog without a new fetch.
                    if (isNewBadHtml(currentItem.url) && (trackInfo == null || trackInfo == TrackInfo2.empty()))
                    {
                        lastBadHtml = currentItem.url;
                    }
                }
            });
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it leaves
     * refreshPending set, and onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Always clears refreshPending, even with no menu item, so a menu created later does not start
     * a stale animation.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Applies a mode to both the screen's playlist and the service's, then refreshes the
     * indicator, saves the mode and optionally shows a toast. Menu callers pass a null message, so
     * they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold a different list object, or a different playlist, from the
        // screen's, so both are updated.
        Playlist savedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (savedPlaylist != null)
        {
            savedPlaylist.shuffleMode = newMode;
            // The service's list is shuffled only when its tracks differ from the screen's, or the
            // screen has no list. When it holds the same tracks, it is not shuffled a second time.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !savedPlaylist.hasSameTracks(playlist) : true))
            {
                savedPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // commit() writes synchronously, so getSavedShuffleMode sees the new value at once,
        // including the toggle in onClick.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Only a non-empty message produces a toast. null and "" are both skipped.
        if (message != null &&
            message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same flow as setShuffleMode, for repeat. The service receives the mode through
     * setRepeatMode, the screen's list is updated directly, and the name is stored under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` value. The cancel
     * listener covers back and outside taps, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service's list is this
     * screen's. So while another list plays, this screen still offers play. The buttons are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean ourPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (ourPlaylist)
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
            if (ourPlaylist)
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
     * True only when the cache service is known, the uri is non-empty, and the path the cache
     * service gives for it exists on disk.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Enables the seek bar only while the service plays this screen's list. It then sets the max,
     * position and both time texts from the service, schedules seekBarRunnable while playing, and
     * installs a listener that forwards user drags as seeks. In every other case the bar is
     * disabled. A position or duration of -1 is shown as "0:00".
     */
    private void updateSeekBar()
    {
        // Looked up every time because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The max is set before the progress because a SeekBar clamps progress to its
                    // current max, and an old, smaller max would cut off the position.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while the cached title view is
                    // null. That happens at first use and right after playTrackAt or onStop clear
                    // it, so a title set by a broadcast is not overwritten on every refresh.
                    if (trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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

                    // Starts the once-a-second refresh chain only while the service is playing. A
                    // paused or stopped service keeps the bar still.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls the code makes itself, so
                        // only real drags reach seekTo. The time text follows the drag even when
                        // this list is not the one playing.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // Update the progress text
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb)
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
     * Used when the service reports Stopped. It zeroes the bar and the current time but leaves the
     * total time as it was.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service once a second. It reschedules itself only while the service is playing, so
     * pausing or stopping ends the chain. A later updateSeekBar starts it again. It does nothing
     * once the seek bar field has been cleared by onStop.
     */
    private Runnable seekBarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position is available. The progress is set to that value as is
                    // and the text reads "0:00".
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating only while the service is playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarRunnable, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and the service is taken from its serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The AudioService comes from the binder's serviceReference. Everything below assumes
            // get() returned it.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Reconnecting to a paused service restarts the time blink, since no STATE_CHANGED
            // broadcast arrives for a pause that happened earlier.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // See if we already have a playlist running
            if (playlist != null && audioService != null)
            {
                // A non-empty service list that is a different playlist is left alone, so the
                // service keeps playing it. Only an empty or missing list is replaced with ours.
                Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() != 0)
                {
                    // If the service's list is the same as ours, keep the service's copy
                    if (playlist.isSamePlaylist(savedPlaylist))
                    {
                        // Adopting the service's object means the current index and the modes are
                        // shared by both sides from here on.
                        playlist = savedPlaylist;

                        // startIndex 0 and autoplay off are set on every hand-over of a playlist
                        // in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the list in the list Adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it receives this screen's list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Lets a start requested before the connection arrived go ahead now.
                if (startProgressPending)
                {
                    playTrackAt(0);
                    startProgressPending = false;
                }
            }

            // The indicators are refreshed after the playlist choice because the saved modes may
            // fall back on the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is switched to this screen's own cache file,
     * "Audio265951_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("Audio265951_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // cacheLoadTask is dropped together with the connection.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController progressRunnable = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the current time view between visible and invisible. Nothing happens
            // until the view has been looked up.
            if (currentTimeView != null)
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
     * Called when the service is paused on this list, both on connect and from the Paused
     * broadcast.
     */
    private void startBlinking()
    {
        if (progressRunnable != null)
        {
            progressRunnable.start();
        }
    }

    /**
     * Besides stopping the blinker, this forces the time back to visible, so it never stays hidden
     * if the blink stopped in its invisible phase.
     */
    private void stopBlinking()
    {
        if (progressRunnable != null && currentTimeView != null)
        {
            progressRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings the cache entries of this playlist in line with the files on
     * disk and with the player. It returns whether anything changed, and onPostExecute redraws the
     * rows only in that case. The loop checks isCancelled for each item, so the cancel in onStop
     * stops it early. It reads fields of `activity` from the worker thread, so that field must be
     * set before execute.
     */
    final class PlaybackSyncTask extends AsyncTask
    {
        Audio265951 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playlistChanged;
            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass, so a change made mid-pass takes effect on
                // the next pass.
                boolean checkFiles = CacheSettings.isDownloadCheckEnabled();
                boolean startQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // playingList is false when the service plays another list. currentTrack is
                    // then AudioItem.empty(), and the block that re-marks the current track is
                    // skipped.
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for "no current track of ours", so isSameTrack
                    // below fails for every row.
                    AudioItem currentTrack = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    playlistChanged = false;

                    // Each row is handled independently. A null item is skipped without ending the
                    // loop.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String trackUri = trackItem.url;
                            boolean currentTrackFound = trackItem.isSameTrack(currentTrack);

                            if (activity.cacheService.contains(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded && !(checkFiles && activity.cachedFileExists(trackUri)))
                                {
                                    // The cache still shows the file as downloaded, but it is gone
                                    activity.cacheService.setDownloaded(trackUri, false);
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are resumed only when
                                // CacheSettings.isAutoDownloadEnabled() allows it, and never for Shoutcast
                                // or non-downloadable items.
                                if (startQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Queued entries resume only for downloadable tracks that are
                                    // not live streams. The call uses false for both flags, unlike
                                    // the download-and-play menu action.
                                    if (trackItem.isDownloadable() && !trackItem.source.isLive())
                                    {
                                        activity.cacheService.download(trackItem.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !currentTrackFound))
                                {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // when the service plays another list or the row is not the
                                    // current track. The current track is marked again just below.
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Set the status again, based on the current player state
                            if (playingList && currentTrackFound)
                            {
                                // The current track is marked STREAMING or PLAYING while the
                                // player runs, or PAUSED while paused. In any other player state
                                // it keeps its existing mark.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, no playing marks can be checked, so only the downloaded
                    // flags are reconciled.
                    int trackCount = activity.playlist.size();
                    playlistChanged = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String trackUri = trackItem.url;

                            if (activity.cacheService.contains(trackUri)
                                    && activity.cacheService.getItem(trackUri).downloaded
                                    && !(checkFiles && activity.cachedFileExists(trackUri)))
                            {
                                activity.cacheService.setDownloaded(trackUri, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                playlistChanged = false;
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean playlistChanged = (Boolean)result;

            // The whole list is redrawn instead of single rows, because any number of rows may
            // have changed.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource instead of code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio265951_activity_title);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor)
    {
        // -1 means the swatch gave no bar colour, so the controls keep their background. The text
        // colour is passed on either way.
        if (barColor != -1)
        {
            toolbarColor = barColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                 layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Inflates the controls, wires the buttons to onClick and sets up the list. It restores the
     * track info and refresh state, then gets a playlist in one of three ways: a load through the
     * playlist manager when the list is expandable, a direct build from resource arrays when it is
     * not, or nothing while the manager is already busy, in which case a broadcast delivers the
     * list. It ends by routing volume keys to the music stream, attaching ads and applying theme
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265951_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it has in music_controls
            // instead of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Not null-checked. The audio_main layout must contain the recycler, or the calls below
        // throw.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the info dialog was showing. Either case loads
            // the playlist with a maximum age of 0 instead of a day.
            restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // Restores a refresh animation that was still waiting for its menu item.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Reset on every create, so an auto-start of track 0 happens only if the flag is set again
        // later.
        startProgressPending = false;

        // Taken only when the manager is neither loading nor expanding, so a second load is not
        // started on top of a running one.
        if (!Audio265951_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265951_track_types, R.array.Audio265951_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Example: a fresh start asks for a playlist at most 86400000 ms old (24 hours). A
                // recreation that restores track info passes 0.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expanding is built directly from the four resource arrays
                // with the saved modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265951/playlist_748421_540217_265951";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio265951_track_files,
                        R.array.Audio265951_track_titles,
                        R.array.Audio265951_track_descriptions,
                        R.array.Audio265951_track_types);
                loaded.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistList();
            }
        }
        else
        {
            // On a fresh create, the expandable flag is worked out now. On a recreation, the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio265951_track_types, R.array.Audio265951_track_files);
            }

            // An expansion already in progress shows the refresh animation. PLAYLIST_EXPANDED or
            // an ERROR_EXPANDING status stops it.
            if (Audio265951_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the default display's rotation when getDefaultDisplay returns one.
        // displayRotation otherwise stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException. setAsRingtoneOrSound uses it only in messages for the three
     * supported types.
     */
    private String getRingtoneTypeName(int type)
    {
        String action = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                action = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                action = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                action = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return action;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that a phone is present. Each failure shows a
     * long toast and stops. On success it hands the item, the playlist folder and the type to
     * SetRingtoneService. The service's broadcasts are received by SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    // Live streams cannot be saved as a sound, so they are refused with a message
                    // naming the sound type.
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText(
                                Audio265951.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                Audio265951.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // The playlist folder is sent along with the item, so the service can
                        // locate the item's file relative to it.
                        Intent intent = new Intent(Audio265951.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                            Audio265951.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(Audio265951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    Audio265951.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Encodes each entry with the action as its group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the row position as its item id. onContextItemSelected decodes them the
     * same way. An invalid position adds no entries and no header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists. A null item still gets a
                // generic header and the enabled entries below.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, matching the check in setAsRingtoneOrSound.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant now exists, the
     * chain continues into the storage permission step with the stored action and position.
     * Otherwise the pending request is dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both fields must still be set. A cancelled dialog has already reset them, and
                // then nothing continues.
                if (pendingPermissionIndex != -1 && pendingPermissionType != -1)
                {
                    requestStoragePermission(pendingPermissionIndex, pendingPermissionType);
                }
            }
            else
            {
                pendingPermissionIndex = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Prev and next go to the service only while it plays this list. Otherwise
     * they just move this playlist's current index and redraw, without starting playback. Shuffle
     * toggles between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always gives the service this screen's list, so it replaces whatever
                    // list the service held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Without playback of this list, previous only moves the highlighted current
                    // track. Nothing is played until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio265951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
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
                    Toast.makeText(Audio265951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The saved preference is read instead of the playlist's field, so the toggle
                // works even before a playlist exists.
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press moves one step around the cycle. Example: a saved ONE_TRACK becomes
                // ALL_TRACKS with the "repeating all songs" toast.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();

                switch (savedRepeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as -1 are ignored, so a tap on a row that no longer has a
        // position plays nothing.
        if (position >= 0)
        {
            playTrackAt(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the playlist's current index first. It proceeds only if the adapter has an item at that
     * position and the service is known. It then hands over the playlist and sends a play intent
     * carrying the index. Needs recyclerView to be set.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The index is stored even when playback cannot start below, so the highlight still
            // moves.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar reload the title from the service
            // for the new track.
            trackTitleView = null;
            if (!serviceBound)
            {
                // Set before binding, so onStop unbinds even if the connection has not arrived
                // yet.
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitleText(String title)
    {
        // statusText is updated even when the view is missing, so the saved state still carries
        // the latest title.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the fetch progress. These are managed dialogs:
     * each is created once and reused, onPrepareDialog runs before every show, and removeDialog
     * discards one so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Track info
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio265951.this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                // OK and cancel both clear the flag, so later saves and
                                // preparations stop restoring the dialog content.
                                showingTrackInfo = false;
                            }
                        })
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

            // Getting track info
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(Audio265951.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel acts only while a fetch task exists. It interrupts the task, forgets the
                // item and discards the dialog, so a late result has nothing to update.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the track info fields into the view, hides every section whose text is
     * null or empty, and restores the scroll. For dialog 3, it starts the fetch. Because
     * preparation runs on every show, this includes showing again after recreation with
     * trackInfoItem restored from saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Without the flag or the view, the dialog is shown as it was last filled.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider and text of each section are shown or hidden together, so
                // no empty heading is ever left visible.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast Info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout has measured the new text.
                            // Before that, the content height is not yet known and the scroll
                            // would not land at the saved offset.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The task may have started long before the dialog was
            // actually created and shown
            final AudioItem item = trackInfoItem;
            // With no item to look up, the progress dialog is removed and a toast is shown
            // instead.
            if (item != null)
            {
                // Live streams get station metadata through MetadataTask. Other items get their
                // tags read by a file-based or remote task.
                if (item.source.isLive())
                {
                    String trackUri = item.url;

                    // A URL already known to return nothing skips the network and shows the dialog
                    // with empty info.
                    if (!isNewBadHtml(trackUri))
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    else
                    {
                        trackInfoItem = item;
                        TaskCallback<TrackInfo2> metadataListener = new TaskCallback<TrackInfo2>()
                        {
                            @Override
                            public void onTaskComplete(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }

                            // Stores whatever value it receives in lastBadHtml, which isNewBadHtml
                            // compares URLs against.
                            public void htmlReady(String html)
                            {
                                lastBadHtml = html;
                            }
                        };

                        // Kept in trackInfoTask so a cancel of the progress dialog or onDestroy
                        // can stop it.
                        MetadataTask task = new MetadataTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[] {trackUri});
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TaskCallback<AudioItem> listener = new TaskCallback<AudioItem>()
                    {
                        @Override
                        public void onTaskComplete(final AudioItem trackInfo)
                        {
                            // Task and item are cleared first, so a cancel arriving after the
                            // result finds nothing to cancel.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                            {
                                // Dialog and field updates are posted to the main thread through
                                // mainHandler, whichever thread the task calls back on.
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        // A null result still opens the info dialog, with
                                        // track_info_not_available as its title and every other
                                        // section hidden.
                                        if (trackInfo != null)
                                        {
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;

                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                        }
                                        else
                                        {
                                            trackInfoTitle = getString(R.string.track_info_not_available);
                                            trackInfoDescription = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                        }

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void error(final String error)
                        {
                            // Errors clear the same state as a result, then drop the progress
                            // dialog and show a toast instead of the info dialog.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Audio265951.this,
                                                R.string.track_info_not_available,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are read through a file descriptor. Everything else is
                    // fetched by its url.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String filename = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String relPath = filename;
                            // The asset path is prefixed with the playlist folder when there is
                            // one. Example: folder "music" and url "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens the url as given.
                            if (folder != null && !"".equals(folder))
                            {
                                relPath = folder + "/" + filename;
                            }
                            // openFd throws IOException when the path cannot be opened. The catch
                            // below then reports the info as unavailable.
                            AssetFileDescriptor afd = getAssets().openFd(relPath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Audio265951.this,
                                                R.string.track_info_not_available,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            }
            else
            {
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(
                                    Audio265951.this,
                                    R.string.track_info_not_available,
                                    Toast.LENGTH_LONG)
                            .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Share is shown as an always-visible action with its icon when enabled, and removed
     * otherwise. The refresh item is kept only when refreshNeeded is true. If an animation was
     * requested before the menu existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // The item is kept so startRefreshAnimation and stopRefreshAnimation can reach it
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Cleared when refresh is not offered, so the animation helpers fall back to
            // refreshPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * result stays false for items not handled here, and those go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Without a playlist, the repeat items are not consumed and reach the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.refresh:
            {
                // Scroll position and playback state are saved before expanding, so they survive
                // the list being replaced.
                savePlaybackState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track toast.
                Toast.makeText(Audio265951.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.share:
            {
                // Prefers the service's current title, unless it is the no_track placeholder, plus
                // the url when showsUrl is true. Otherwise it uses the playlist's current item,
                // and falls back to default text when both give nothing.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // The text is "No Track" if no track is playing
                    String title = audioService.getTrackTitle();
                    // The service reports the no_track string when nothing is loaded, and that
                    // text is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // A current index of -1 skips this branch, and the default text is used.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            ShareTextHelper.getDefaultText(this, defaultColorIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                result = true;
                break;
            }
        }

        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio entry that matches the saved mode each time the menu opens, so the submenu
     * follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                MenuItem menuItem = shuffleSubMenu.findItem(savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                // Any repeat value other than the three named ones checks the "off" entry.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                int id;
                switch (savedRepeatMode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem menuItem = repeatSubMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position and the group id is the action. Groups 1 to 3 set sounds, 4
     * shares, 6 shows info, 11 to 13 download or cancel, 14 and 15 play, 16 pauses, 17 stops, 18
     * restarts and 19 deletes. Unknown groups go to the superclass. Handled groups return true
     * even when their checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no row position, so it goes straight to the superclass.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Set as ringtone
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // The write-settings grant is needed first. Without it, the chain detours
                    // through the system settings screen and resumes in onActivityResult.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            // Set as notification sound
            case 2:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            // Set as alarm sound
            case 3:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            // Share
            case 4:
            {
                if (shareContextEnabled)
                {
                    // The share intent is started only when the item was found, and each failure
                    // shows its own toast.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        ShareTextHelper.getDefaultText(this, defaultColorIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(
                                        Audio265951.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio265951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Track info
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        item2.source.isLive();
                        trackInfoItem = item2;
                        // onPrepareDialog reads trackInfoItem and starts the matching fetch.
                        showDialog(3);
                    }
                }
                break;
            }

            // Download and play
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    // Only downloadable items that are not live streams are downloaded. Others are
                    // silently ignored.
                    if (item2 != null && item2.isDownloadable() && !(item2.source.isLive()))
                    {
                        if (cacheService != null)
                        {
                            // When the cache service is known it is called directly. Otherwise the
                            // same request goes out as an intent with AUTOPLAY true, matching the
                            // third argument here.
                            cacheService.download(item2.url, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Download
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !(item2.source.isLive()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item2.url, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancel download
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        cacheService.cancelDownload(item2.url);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // Both groups start playback of the chosen row.
                playTrackAt(index);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16:
            {
                // Applies only while the service plays this list and the row exists. The pause
                // intent carries no index, so it pauses whatever track the service is on.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isValidIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }

            // Stop
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isValidIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }

            // Restart from the beginning
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean needsRefresh;

                    // On this list, the service seeks its current track to 0 and the stored
                    // position for the row is reset. On another list, only the stored position is
                    // reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isValidIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUrl(index), 0);
                        }

                        needsRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.getUrl(index), 0);
                        needsRefresh = true;
                    }
                    else
                    {
                        needsRefresh = false;
                    }

                    // Rows are redrawn only when a position was actually changed.
                    if (needsRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        // Deletes the cached copy through the cache service when it is known, or
                        // with a DELETE intent otherwise.
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(item2.url);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev540217.app748421.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above is reported as consumed.
        return true;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position and playback state are written on every pause, so they survive the
        // process being killed while in the background.
        savePlaybackState();

        // Cleared here, after onRetainCustomNonConfigurationInstance set it during a configuration
        // change.
        retainingInstance = false;
    }

    /**
     * Publishes the playlist through the manager's static setter before starting the service, so
     * the service finds it when the SAVE action runs. The PLAYLIST_SAVED reply is received but
     * ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.action.SAVE",
                null,
                this,
                Audio265951_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265951_playlist.json");

        Audio265951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an unexpanded playlist with the saved modes, publishes it as the manager's current
     * list, and asks the manager to expand it from the four resource arrays and then save it.
     * PLAYLIST_EXPANDED later replaces the screen's list. The intent uses the application context,
     * and the refresh animation starts right away.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio265951_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio265951.this);
        expander.path = "Audio265951/playlist_748421_540217_265951";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = Audio265951.this.getClass().getName();
        Playlist expandedList = expander.build();

        // Must come before startService, because the manager reads the current playlist when it
        // handles EXPAND.
        Audio265951_PlaylistManager.setCurrentPlaylist(expandedList);

        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265951_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265951_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265951_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265951_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265951_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Reads "REPEAT_MODE" from the shared "AudioActivity" file, defaulting to OFF when nothing is
     * stored. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     * The playlist or service fallback below is reached only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode savedRepeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        if (savedRepeatMode == null)
        {
            if (playlist != null)
            {
                savedRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                savedRepeatMode = audioService.getRepeatMode();
            }
            else
            {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, under the key "PLAYLIST_MODE", with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode savedShuffleMode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        if (savedShuffleMode == null)
        {
            if (playlist != null)
            {
                savedShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                savedShuffleMode = audioService.getShuffleMode();
            }
            else
            {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    /**
     * Both indicators are drawn from the saved modes instead of the playlist, so they match what
     * the menus check.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps the current drawable. SEQUENTIAL and
     * any other value reset the shuffle icon and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (newMode)
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the plain repeat icon with
     * primaryColor, and OFF uses the plain icon with secondaryColor, so the icon and tint together
     * show all three states.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (newMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * primaryColor comes from the argument, or from the toolbar theme when the argument is -1.
     * secondaryColor is derived from the theme and primaryColor, or equals primaryColor when the
     * theme attribute is 0. Active controls and texts get the primary colour and the mode
     * indicators get the secondary colour. With -1 and no theme, primaryColor keeps its previous
     * value.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // Starting from primaryColor means the indicators still get a colour when the theme lookup
        // below finds nothing.
        secondaryColor = primaryColor;
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
            }
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Ignores null or empty messages. The single Toast is created with empty text once and reused
     * afterwards.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Create an empty Toast
                toast = Toast.makeText(Audio265951.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). When a playlist
     * exists, its playback state name and current index are saved too. Nothing is written while
     * layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously, so refreshPlaylistList reads the new position
                    // right away.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known, a playlist exists and the service's list is the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both receiver callers have already assigned the new list to playlist before calling, so
        // the comparison with playlist below is effectively with newPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();

                // Lists that already match need no index transfer. Only their playback state is
                // copied below.
                if (!serviceList.matches(playlist))
                {
                    // When the service plays a different playlist, it keeps that list and nothing
                    // is handed over.
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is trusted only if it points at the item the
                    // service really holds. Otherwise the current item is looked up in the new
                    // list, first as an item and then by url. Example: index 3 holds X but the
                    // service plays Y, which sits at 5 in the new list, so 5 becomes current.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Try to find the index of the currently loaded track
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // See if the URI is unchanged
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else currentIndex = -1;
                    }

                    // A search that found nothing yields -1, which isValidIndex rejects, so the new
                    // list's own index stays.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, so the play icons in the rows
                // match the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no list at all, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect when the user returns.
        podcastMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already started by playTrackAt is not repeated. onStop
        // resets both flags.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev540217.app748421.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, keeping the two calls paired.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service is usually not connected yet, so this disables the bar.
        // onServiceConnected updates it again once connected.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which avoids a second save racing the first.
        if (playlistExpandable && !Audio265951_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A sync pass must not outlive the stop, because it reads and writes through the
        // activity's fields.
        if (playbackSyncTask != null)
        {
            playbackSyncTask.cancel(true);
            playbackSyncTask = null;
        }

        // Unbinding happens when bound or binding. Both flags are reset so that onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshPending, so no stale animation starts when the menu is next built.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service reference is dropped only here. onServiceDisconnected leaves it set.
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is parcelled so onPrepareDialog can restart the fetch after recreation.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The keys written here must match the ones onCreate reads, including the exact spelling
        // "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing. Otherwise the
        // last known value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks the span of a configuration change until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only expandable lists are refreshed here. A manager status of EXPANDED expands again, SAVED
     * reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio265951_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    // BroadcastReceiver to receive the service notifications
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this screen's list, so another
            // list's events never touch these controls.
            String action = intent.getAction();
            boolean samePlaylist = isPlayingCurrentPlaylist();

            if (samePlaylist)
            {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

                    // The state name must match a PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing already shows pause and resets the time to "0:00" before
                        // playback begins.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        // Paused stops the seek bar chain, since the runnable sees the service no
                        // longer playing, and makes the time blink.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        // The title is cleared unless it is the no_track placeholder. Example:
                        // "Song" becomes "", while the placeholder stays.
                        case Stopped:
                        {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null)
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitleText("");
                            }
                            break;
                        }
                    }

                    // Resync the Playlist, so the Playing icons show the correct state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The bar follows the position reported by the service. A missing extra counts
                    // as 0.
                    if (seekBar != null)
                    {
                        int playbackPosition = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playbackPosition);

                        String timeText = TimeFormatter.format(playbackPosition);
                        setCurrentTimeText(timeText);
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While stopped, a real text is
                    // dropped unless the current title is that placeholder, so text arriving after
                    // a stop does not bring the old title back.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitleText(nowPlayingText);
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title text. A missing message leaves the title unchanged.
                    String error = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    // BroadcastReceiver to receive the data source notifications
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    // BroadcastReceiver to receive the SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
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

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's list
     * with the saved modes, sync it to the service and redraw. NOT_LOADED falls back to expanding
     * from resources. An ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new list to the service if it is not playing a different list
                boolean samePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The old playlist's shuffle and repeat mode should apply to the new one
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // samePlaylist above was computed against the previous list, before the
                // replacement below. That order decides whether the service gets the new list.
                Playlist newPlaylist = Audio265951_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The saved modes override whatever modes the loaded list carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    updateModeIndicators();

                    // Written back at once, so the stored copy carries the saved modes just
                    // applied.
                    savePlaylist();

                    // The service gets the list again here even though syncServicePlaylist may
                    // already have set it. A service that was on another list keeps that list.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list makes the time blink again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the list is rebuilt from the resource arrays. The
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only hand the new list to the service if it is not playing a different list
                boolean samePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The old playlist's shuffle and repeat mode should apply to the new one
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // Same adoption as in the LOADED branch, but without savePlaylist, since the
                // manager saves after expanding.
                Playlist newPlaylist = Audio265951_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    updateModeIndicators();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not the manager returned a list, so the animation always ends
                // once an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app748421.Audio265951.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The status name must match a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING does anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

}
