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
import android.graphics.drawable.Drawable;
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
 * Listens for clicks on the transport buttons and for the adapter's row tap and row context menu
 * callbacks. Most view fields below are looked up lazily with findViewById and cleared in onStop,
 * so code that uses them re-fetches a view when its field is null.
 */
public class Audio265942 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. It is saved under StatusText, restored in onCreate, and
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Background cache reconciliation task. onStop cancels it and clears this field.
     */
    private CacheSyncTask metadataTask;
    /**
     * Root of the inflated track info layout, created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; it stays null until that dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cache service obtained through cacheConnection; every use below checks it for null and falls
     * back to sending an intent to AudioCacheService where one exists.
     */
    private AudioCacheService cacheService;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private CacheLoadTask cacheBinding;
    protected RecyclerView trackList;
    /**
     * Track index waiting for a permission or settings answer; -1 means nothing is pending. Every
     * exit of the permission flow resets it to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Local ringtone code 1, 2 or 3 waiting for a permission answer, or -1. The same value is used
     * as the permission request code so onRequestPermissionsResult can recover the type.
     */
    private int pendingRingtoneType = -1;
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * True when the refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu starts the progress once the menu item is available.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list the manager must expand; it gates loading on
     * restart and saving on stop.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    private boolean blinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * When true, the next refreshTrackList or service connection may start track 0, and then
     * resets it to false.
     */
    private boolean pendingScrollToTrack;
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The list shown on screen. After onServiceConnected or a sync it may be the very object the
     * service plays, so changing it also changes the service's list.
     */
    private Playlist playlist;
    /**
     * Tint for active controls, replaced by applyColorScheme from the theme or the toolbar swatch
     * before the icons are drawn.
     */
    private int accentColor = -536870913;
    /**
     * Tint for idle shuffle and repeat indicators; applyColorScheme derives it from accentColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Background colour applied to the music controls when a toolbar swatch arrives.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStart and playTrackAt do not
     * bind a second time while the connection callback is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which context menu entries are added and acted on: ringtone, notification
     * and alarm start off, share entries start on.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * One Toast reused by showToast so each message replaces the text of the same object.
     */
    private Toast toast = null;

    /**
     * Receivers registered in onStart and unregistered and nulled in onStop; a null field tells
     * onStart to register again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Display rotation recorded at the end of onCreate, or -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any other value
     * throws IllegalArgumentException, so callers must pass a RingtoneManager type and not the
     * local codes used by the menu and permission code.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {

        String ringtoneTypeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Analytics hooks: the title is the activity title string and the type is the fixed word
     * Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Base class switches: no custom window colour, a toolbar, and not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * Called by the base class to install the audio_main layout before onCreate looks up any
     * views.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 means no toolbar swatch, so the controls keep their background. The accent
     * value is always handed on; applyColorScheme treats -1 as a request to take the colour from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {

        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(accentColor);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back and outside dismissal, so callers can clear pending state on
     * every way out of the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Example: title "T", artist "A" and year "Y" give "T (A, Y)" before it is placed into
     * listening_to. URL items also get a space and the uri. With no title, only the uri is used. With
     * neither, or for a null item, the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starting from an empty string lets a null item fall straight through to the final check
        // and return an empty result.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Only present parts go inside the parentheses, joined by commas. For example
                // title T with album B and year Y but no artist gives T (B, Y), and a title with
                // no other fields gets no parentheses at all.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";

                    if (haveArtist) {
                        nowPlayingText += artist;

                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // showsUrl decides whether the link is appended after the title text, separated by
                // one space.
                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.url;
                }
            } else {
                // Without a title the URL alone is used, or nothing when it is null or empty.
                nowPlayingText = item.url != null && item.url.length() > 0 ? item.url : "";
            }
        }

        // Wrapping only non-empty text lets callers test for length 0 and substitute their default
        // share text.
        nowPlayingText = (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
        return nowPlayingText;
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist, cacheService and audioService fields the task reads
         * directly. It must be set before execute, since doInBackground dereferences it without a
         * check.
         */
        Audio265942 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                // With isDownloadCheckEnabled off, every entry marked downloaded is cleared, whether
                // or not its file exists.
                boolean keepCachedFiles = CacheSettings.isDownloadCheckEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound service the loop also aligns playing, streaming and paused states
                // with the service; without one only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isOurPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a foreign playlist the current item is AudioItem.empty(), and since the
                    // state update further down also requires isOurPlaylist, no row is treated as
                    // current in that case.
                    AudioItem currentItem = isOurPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on every item, so a cancel from onStop ends the
                    // scan early and any partial changes are simply not redrawn.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem prevCacheItem =
                                        activity.cacheService.getItem(fromUri);

                                // A downloaded entry is kept only when the check is enabled and
                                // its file is on disk. For example with the check on and the file
                                // deleted, downloaded becomes false and changed becomes true.
                                if (prevCacheItem.downloaded
                                        && !(keepCachedFiles && activity.cachedFileExists(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState currentCacheState = prevCacheItem.state;

                                // A queued entry starts downloading only when auto-download is on
                                // and the item is downloadable and not live. Starting a download
                                // does not set changed.
                                if (autoDownload && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url,
                                                false, false);
                                    }
                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING ||
                                        currentCacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isOurPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of our playlist takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. When the
                            // service is neither, the state set above is left as it is.
                            if (isOurPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled, using the same
                    // file rule as above.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.url;

                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(keepCachedFiles && activity.cachedFileExists(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // Boxed so the untyped AsyncTask can hand the result to onPostExecute, which unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean sync = (Boolean) changed;

            if (!isCancelled() && sync && activity.trackList != null) {
                RecyclerView.Adapter adapter =
                        activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Texts for the track info dialog sections. They are saved and restored with the instance
     * state, and a null or empty value hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, saved on state loss and reapplied by a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Item whose information is being loaded. It is parcelled under GettingTrackInfo so a
     * recreated screen knows a load was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running load task. onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * True while the track info dialog should be shown; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live item whose metadata came back empty. Volatile because it is written
     * inside a posted runnable and read when the next load is prepared.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URL other than the recorded one, which lets a live item whose metadata
     * already failed skip a fresh network lookup.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * False when there is no cache service or the URI is null or empty; otherwise it checks for a
     * file at the path the cache service reports.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Its onReceive does nothing with the broadcast it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resources, then shows the
     * refresh progress until the reply broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio265942_PlaylistManager.class);
        Playlist.PlaylistExpander builder;

        // The descriptor carries the path, the automatic source mode, the persisted shuffle and
        // repeat modes and this class name, so the expanded list starts with the user's saved
        // modes.
        builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio265942/playlist_748421_540217_265942";
        builder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The descriptor travels through the manager's static setter because the intent carries
        // only resource ids, the file name and the save flag.
        Audio265942_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio265942_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio265942_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio265942_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio265942_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                "Audio265942_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager answers with a PLAYLIST_EXPANDED or ERROR broadcast, which
        // PlaylistManagerReceiver handles.
        startService(intent);

        // The refresh progress stays on until hideRefreshAction runs on PLAYLIST_EXPANDED, on
        // ERROR_EXPANDING or in onStop.
        showRefreshAction();
    }

    /**
     * Creates the adapter with the current playlist the first time and afterwards only swaps the
     * playlist into the existing adapter, then restores the scroll position and handles a pending
     * start.
     */
    void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio265942));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) trackList.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first fully visible row saved by savePlaybackPosition; with nothing
            // saved the list starts at row 0.
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);

            if (savedState != null) {
                int savedIndex = savedState.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // A pending start plays track 0 only when the service is stopped or is paused on
            // another playlist, so a track of ours that is playing or paused is not interrupted.
            // The flag is cleared in either case.
            if (pendingScrollToTrack && playlist != null && audioService != null) {
                boolean isOurPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist)) {
                    playTrackAt(0);
                }

                pendingScrollToTrack = false;
            }
        }
    }

    /**
     * Requests the saved playlist file, accepting it only if it is no older than the given age. A
     * PLAYLIST_LOADED reply delivers the list and PLAYLIST_NOT_LOADED makes the receiver expand
     * the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.action.LOAD", null,
                this, Audio265942_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                "Audio265942_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a name that is not a constant. The fallback chain of our list,
     * the service and SEQUENTIAL is reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefsFile =
                getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);

        if (prefsFile != null) {
            String modeName =
                    prefsFile.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Same lookup as getShuffleMode for the repeat mode, stored under REPEAT_MODE with OFF as the
     * default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefsFile =
                getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);

        if (prefsFile != null) {
            String modeName =
                    prefsFile.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Null or empty messages are ignored. The single Toast is created on first use and its text is
     * replaced before each show.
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
     * Applies a shuffle mode to our playlist and the service's, updates the indicator, persists
     * the choice and optionally shows a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            // Choosing SHUFFLE reorders our list at once; going back to SEQUENTIAL only changes
            // the mode field.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled here only when we have no list or hasSameTracks
                // is false for it. The mode field is set on it in every case.
                if (playlist == null || !svcPlaylist.hasSameTracks(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        // Stored under PLAYLIST_MODE, the key getShuffleMode reads, so the choice survives
        // restarts and is reused by expandPlaylist and the playlist receiver.
        SharedPreferences prefsFile =
                getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);

        if (prefsFile != null) {
            SharedPreferences.Editor editor = prefsFile.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to our playlist, updates the indicator and persists
     * the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefsFile =
                getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);

        if (prefsFile != null) {
            SharedPreferences.Editor editor = prefsFile.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the label up once and keeps it in totalTimeView; later calls only set the text.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps whatever drawable is already set and only switches it to the
                // accent tint.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * accent tint, and ALL_TRACKS the plain icon in the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    Drawable drawable = getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the shared static checker whether the parent screen is reachable, passing this activity
     * and the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    /**
     * Makes the given row current, hands our playlist to the service and sends the play action
     * with that index. trackList must be non-null because its adapter is read without a check.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The row's item comes from the adapter; when it is missing or no service is bound yet,
        // only the playlist's index changes.
        AudioItem audioItem =
                adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            // The service gets our list with start index 0 and auto-play off; the index to play
            // travels in the TRACK_INDEX extra instead.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar call setTrackTitle with
            // the service's title, which also looks the view up again.
            trackTitleView = null;

            // When not yet bound, the play intent itself is used to bind; once connected,
            // onServiceConnected refreshes the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows the service's duration and position on the seek bar only while the service holds our
     * playlist; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions on
                    // the same scale as seekTo.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPos = audioService.getPosition();

                    // A position of -1 is shown as 0:00 with the bar at 0.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTimeInMillis = audioService.getDuration();

                    if (totalTimeInMillis != -1) {
                        setTotalTime(TimeFormatter.format(totalTimeInMillis));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, progressRunnable refreshes the position every 1000 ms and
                    // keeps rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service holds our
                                // playlist; the time label follows the thumb in either case.
                                if (fromUser && audioService != null) {
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // Play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Cancels a running info load and drops the pending item and the service reference so no
     * callback acts on a destroyed screen.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();

        return retained;
    }

    /**
     * Shows pause only when the service is playing and holds our playlist, and play otherwise, so
     * one of the two buttons is visible and the other gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = false;

        if (isPlaying && isServicePlayingPlaylist()) {
            play = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isPlaying = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * Saves the list scroll position and playback index first, so refreshTrackList can restore
     * them when the screen returns.
     */
    @Override
    protected void onPause() {

        super.onPause();
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * For an expandable list, resumes ads and reads the manager's status: EXPANDED triggers a new
     * expansion, SAVED reloads the file, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio265942_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 24 * 3600 * 1000 = 86,400,000 ms, so a saved file older than one day is refused
                // and the manager's NOT_LOADED reply leads to a fresh expansion.
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service once and registers the three receivers, then refreshes the seek bar;
     * onStop undoes each step.
     */
    @Override protected void onStart() {
        super.onStart();
        IntentFilter filter;

        // Player type is reread each start so a preference change applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while a request is still waiting for its connection
        // callback.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it so the next onStart registers a new one.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, when audioService may be null and the bar is simply
        // disabled; onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters receivers and drops cached views.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio265942_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds when a bind was requested even if the connection never completed, and resets
        // both flags so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped here and looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its playback state name and
     * current index in the activity's private preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int currentIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, so row 0 is saved instead.
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();

                if (edit != null) {
                    edit.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write
     * Audio265942_playlist.json.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.action.SAVE", null,
                this, Audio265942_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME",
                "Audio265942_playlist.json");
        Audio265942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Routes the transport buttons and the shuffle and repeat indicators; every action that needs
     * the service is skipped while it is not bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts the current index, or 0
                    // when there is no list, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with a confirmation toast.
                Playlist.ShuffleMode currentMode = getShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example two taps from
                // OFF end on ALL_TRACKS.
                Playlist.RepeatMode currentMode = getRepeatMode();
                String message;

                switch (currentMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Expands the refresh item's action view as progress. Before the menu exists only the flag is
     * set, and onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item when there is one and always clears the pending flag, so a later
     * menu creation does not restart the progress.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /** The track info dialog's views are filled when it is prepared; they open at the top. */
    static void updateTrackInfoViews(Audio265942 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the title.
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

    /**
     * Looks the label up once and keeps it in currentTimeView.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Created with the activity, so its posts run on the looper of the thread that built the
     * activity; the track info code uses it to reach that thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time label while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run alternates the current time label between visible and invisible; nothing
            // happens until the label has been looked up once. stopBlinking leaves it visible.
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

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves the seek bar and time label to the service's position and reposts itself after
            // 1000 ms only while the service is still playing. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Resource id for the default share text; -1 is what ShareTextHelper.getDefaultText receives
     * here.
     */
    int fallbackStringId = -1;

    /**
     * Builds the controls, wires listeners and the track list, restores saved state, then either
     * builds the playlist from resources or asks the manager for it, and finally sets up volume,
     * ads, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265942_activity_title);

        // The controls are inflated from a stub; if inflating yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated layout, so music_controls can still be
            // found by onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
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
        // The recycler view must exist in the layout because it is used without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip a layout pass when adapter contents change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean isShowingTrackInfoNeed = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info must be shown again if the dialog was open or a load was in progress when
            // the state was saved.
            isShowingTrackInfoNeed = showingTrackInfo ||
                    (pendingTrackInfoItem != null);

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text so the screen shows it before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No track starts automatically on creation unless other code sets this flag later.
        pendingScrollToTrack = false;

        // When the manager is not already loading or expanding, decide from the resources whether
        // the list needs expansion.
        if (!Audio265942_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio265942_track_types,
                            R.array.Audio265942_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved file up to 86,400,000 ms old is accepted; while track info is
                // shown or pending the age limit is 0.
                long maxAge = !showingTrackInfo && !isShowingTrackInfoNeed ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the persisted modes and drawn at once.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.path = "Audio265942/playlist_748421_540217_265942";
                builder = builder.withResources(this, R.array.Audio265942_track_files,
                        R.array.Audio265942_track_titles,
                        R.array.Audio265942_track_descriptions,
                        R.array.Audio265942_track_types);

                builder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags, and a recreated
            // screen keeps the flags it restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio265942_track_types,
                        R.array.Audio265942_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh progress is shown again during an expansion that outlived the previous
            // instance.
            if (Audio265942_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // Records the current display rotation into lastRotation.
        final WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorScheme take the accent from the toolbar theme until a swatch arrives.
        applyColorScheme(-1);
    }

    /**
     * Saves the track info, title and refresh flags under the same keys onCreate reads, including
     * the key LastBad7Html.
     */
    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        if (pendingTrackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is shown and inflated; otherwise no
        // TrackInfoScrollY is written and a restore reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    /**
     * Inflates the list menu, then shows share as a fixed action or removes it and keeps or
     * removes the refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean success;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // refreshItem is kept only when refreshing is possible; a null item makes show and hide
        // refresh act on flags alone.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        success = super.onCreateOptionsMenu(menuInflater, menu, false);

        return success;
    }

    /**
     * Checks the submenu entry matching the current persisted mode; unknown repeat modes show as
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                int mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(mode);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int mode;

                switch (currentMode) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;

                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = repeatSubMenu.findItem(mode);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles list menu actions; anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position before asking the manager to rebuild the list.
            case R.id.refresh:
                handled = true;
                savePlaybackPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The repeat entries act only with a playlist present; without one they fall through
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Share text uses the service's track title, unless it equals the no_track string,
            // plus its URL; without a service track it uses our current item; when both give
            // nothing it uses the default text.
            case R.id.share: {
                handled = true;
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getTrackTitle();

                    if (currentTrack != null && currentTrack.length() > 0
                            && !currentTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ShareTextHelper.getDefaultText(this, fallbackStringId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;

            // handled stays false for the shuffle entries, so after the mode changes the result
            // comes from the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Sends the stop action when the service is bound; the item counts as handled either
            // way.
            case R.id.stop: {
                handled = true;

                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, matching the codes
     * requestStorageThenSetRingtone passes. The ringtone is set only when the first result is a
     * grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every answer, including codes handled by the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns the lowercased word plus a suffix, for example audio_event.
     */
    private static String analyticsEventName() {
        String name = "Audio".toLowerCase() + "_event";
        return name;
    }

    // Adopts the service's playlist or hands ours to the service once it is connected.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceReference, marks the connection bound,
        // refreshes the seek bar and starts blinking when playback is paused.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localService) {
            ServiceBinder binder = (ServiceBinder) localService;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A non-empty service playlist that isSamePlaylist ours is adopted as our object, so
                // both sides share one index and state. A different non-empty one is left alone
                // and our list stays separate from playback. A missing or empty one is replaced by
                // ours.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending start plays track 0 once the playlists are linked.
                if (pendingScrollToTrack) {
                    playTrackAt(0);
                    pendingScrollToTrack = false;
                }
            }

            // The indicators are redrawn from the persisted modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Does nothing until the time label has been looked up; otherwise stops the blink and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr =
                            intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    // Player type is read from the intent but not used.
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState name; valueOf throws on null or any
                    // other text.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a zeroed time before
                        // playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the bar and time and shows play. A real title is blanked,
                        // while the no_track text is left in place.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Playing refreshes the whole seek bar, which also restarts the 1000 ms
                        // progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and blinks the current time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so per-row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track; while stopped, a real title is replaced with
                    // an empty one.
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
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist receivedPlaylist) {
        // Without a service or a received list nothing happens; with no list on the service the
        // received one is simply installed.
        if (audioService != null && receivedPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();

                // By now the caller has already stored the received playlist in playlist, so this
                // compares the service's list with the new one. When matches holds, the index
                // matching below is skipped.
                if (!svcPlaylist.matches((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(receivedPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its item is still the service's current
                    // item; otherwise the current item is searched in the received list, first as
                    // an item and then by URL.
                    int currentIndex = svcPlaylist.getCurrentIndex();

                    if (currentIndex == -1 ||
                            !AudioItem.isSameItem(svcPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = receivedPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = receivedPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not accepted by isValidIndex, such as -1 when nothing matched,
                    // leaves the received list's index unchanged.
                    if (receivedPlaylist.isValidIndex(currentIndex)) {
                        receivedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The received list takes the service's playback state so the rows show what the
                // service is doing.
                receivedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Start index 0 means the service keeps using the list's own current index.
            audioService.setPlaylist(receivedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's replies: loaded or expanded lists replace ours, a failed load triggers
     * expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldSync = true;

                // shouldSync is decided against the playlist held before this broadcast, so it
                // must be computed before playlist is replaced below. It is true only when the
                // service is bound and holds either no playlist or one that isSamePlaylist the old list.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldSync = false;
                }

                // Modes are read before playlist is replaced, and the persisted values override
                // whatever the received list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist receivedPlaylist = Audio265942_PlaylistManager.getCurrentPlaylist();

                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The received list is synced to the service and drawn before the old list's
                    // shouldSync decision is applied.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written straight back to the file.
                    savePlaylistFile();

                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on our list starts the blinking time label.
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file is answered with a rebuild from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without saving the file, followed by ending the
                // refresh progress.
                boolean shouldSync = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldSync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist receivedPlaylist = Audio265942_PlaylistManager.getCurrentPlaylist();

                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app748421.Audio265942.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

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
     * Both ringtone service results are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing
            } else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action)) {
                // Nothing
            }
        }
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Records the pending request, then either sets the ringtone at once when storage writing is
     * already granted, or asks for the permission with the local code as request code.
     */
    private void requestStorageThenSetRingtone(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        boolean haveWrite =
                android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;

        if (!haveWrite) {
            boolean needRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // With a rationale, a confirm dialog comes first; OK requests the permission and
            // cancel or back clears the pending values.
            if (needRationale) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio265942.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRingtoneType);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    onClickListener, onCancelListener);
            } else {
                // Without a rationale the system prompt appears directly; the answer arrives in
                // onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this,
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    ringtoneType);
            }
        } else {
            // Local codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
            // other code sets nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need in a dialog; OK opens the system write-settings page for this package, and
     * its result comes back in onActivityResult.
     */
    private void requestWriteSettingsThenSetRingtone(int ringtoneType, int trackIndex) {
        DialogInterface.OnCancelListener onCancelListener;
        DialogInterface.OnClickListener onClickListener;
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    DialogInterface dialog, int whichButton) {
                    Intent settingsIntent;

                    switch (whichButton) {
                        // The pending values are kept while the settings page is open so
                        // onActivityResult can continue with them.
                        case DialogInterface.BUTTON_POSITIVE:
                            settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse(
                                    "package:com.mivorio.dev540217.app748421"));
                            startActivityForResult(settingsIntent,
                                REQUEST_WRITE_SETTINGS);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            onClickListener, onCancelListener);
    }

    /**
     * Before Android M the check always passes because the runtime setting does not exist there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; otherwise phone type
     * NONE means no telephony.
     */
    private boolean hasTelephony() {
        boolean result;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * After the settings page, a granted right continues with the storage step using the pending
     * values, and a refused right clears them. The result code is not checked; canWrite decides.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStorageThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the chosen track as ringtone, notification or alarm through SetRingtoneService, after
     * checking storage, playlist, item, stream type and telephony in that order.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String storageState;

        storageState = Environment.getExternalStorageState();

        // External storage must be mounted, or a toast naming the type explains the failure.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Live streams cannot be used as a sound.
                    if (item.source.isLive()) {
                        String typeName = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action. The default
     * label sits in the middle of the switch, but every case ends with break, so its position
     * changes nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();

        // An id of -1 means the item was not added by the row menu, so it goes to the base class.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need the write-settings right, then
                // storage permission; each acts only if its menu flag is on.
                case 1: { // Ringtone
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(1, trackIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(1, trackIndex);
                        }
                    }
                }
                break;

                case 2: { // Notification
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(2, trackIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(2, trackIndex);
                        }
                    }
                }
                break;

                case 3: { // Alarm
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(3, trackIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(3, trackIndex);
                        }
                    }
                }
                break;

                case 4: { // Share
                    if (showShareMenu) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                // An item with neither title nor URL is shared with the default
                                // text.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                            getString(R.string.listening_to,
                                                    ShareTextHelper.getDefaultText(this, fallbackStringId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog starts the
                // matching load task.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // Download and play uses the bound cache service or, without one, an intent with
                // AUTOPLAY true; live and non-downloadable items are skipped.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                // Same as download and play, but with AUTOPLAY false.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancel download needs both a playlist and a bound cache service.
                case 13: { // Cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem =
                                    playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                }
                break;

                // Play and autoplay both start the row through playTrackAt.
                case 14: { // Play
                    playTrackAt(trackIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: { // Autoplay
                    playTrackAt(trackIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16: { // Pause
                    // Pause and stop act only when the service holds our playlist and isValidIndex
                    // accepts the index. Otherwise the entry is silently ignored.
                    boolean isOurMedia =
                            audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex));

                    if (isOurMedia) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());

                        startService(intent);
                    }
                }
                break;

                // Same conditions as pause, sending the stop action.
                case 17: { // Stop
                    boolean isOurMedia =
                            audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex));

                    if (isOurMedia) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // For our playing list, the service seeks to 0 and the cached position is reset;
                // otherwise only the cached position is reset. Rows are redrawn only when
                // something was reset.
                case 18: { // Play from start
                    if (audioService != null && playlist != null) {
                        boolean isOurMedia =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex);
                        boolean resumed = false;

                        if (isOurMedia) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String fromUri =
                                        playlist.getUrl(trackIndex);

                                cacheService.setPosition(fromUri, 0);
                            }

                            resumed = true;
                        } else {
                            if (cacheService != null) {
                                String fromUri =
                                        playlist.getUrl(trackIndex);

                                cacheService.setPosition(fromUri, 0);
                                resumed = true;
                            }
                        }

                        if (resumed) {
                            RecyclerView.Adapter adapter =
                                    trackList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached file through the bound service or, without one, a DELETE
                // intent.
                case 19: { // Delete file
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Adds entries for a valid row only. The track info entry needs a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem =
                        playlist.getItem(trackIndex);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The row index becomes the item id that onContextItemSelected reads back; the
                    // group id names the action.
                    menu.add(6, trackIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called when a load finishes; clears the task and pending item at once, then builds the
     * dialog texts on the handler's thread and shows the dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        infoLoadTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // info is compared by reference with what TrackInfo2.empty() returns, so only
                    // a real result fills the stream section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // A song title adds two line breaks after the item title, for example
                            // Station, a blank line, then Song.
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online other than 0 selects the online text, followed by current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                sep + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                sep + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied here, so their sections are hidden in
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live item that returned no data is remembered, so the next request for it
                    // skips the network lookup.
                    if (item.source.isLive() && isNewBadHtml(item.url) && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Takes the cache service from the binder and switches it to this screen's cache file;
     * disconnecting clears the bound flag and the binding task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;

                cacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                cacheService.switchCache("Audio265942_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheBinding = null;
            }
        };

    /**
     * A requested colour of -1 takes the accent from the toolbar theme's primary colour; any other
     * value is used as given.
     */
    private void applyColorScheme(int requestedColor) {
        if (requestedColor == -1) {
            int toolbarThemeResId =
                    ThemeUtils.getAttrResourceId(this,
                            R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            accentColor = requestedColor;
        }

        // Without a toolbar theme the idle tint equals the accent; with one it is the theme's
        // secondary colour for that accent.
        inactiveColor = accentColor;

        int toolbarThemeResId =
                ThemeUtils.getAttrResourceId(this,
                        R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            Context themedContext =
                    ThemeUtils.getThemedContext(this, toolbarThemeResId);

            inactiveColor =
                    ThemeUtils.getSecondaryColor(themedContext,
                            accentColor);
        }

        // Transport icons, title and times get the accent, and the shuffle and repeat indicators
        // the idle tint until their update methods recolour them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Ids for showDialog, removeDialog and the two dialog callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Fills the track info dialog from the stored texts, or starts the background load for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);

                    // An empty title shows the no-title text instead.
                    if (titleView != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    {
                        // Each section's heading, line and text are shown together when its text
                        // is non-empty and hidden together otherwise; the same pattern repeats for
                        // album, year, stream data and description.
                        View archorView =
                                trackInfoView.findViewById(R.id.artist_heading);

                        View sepView =
                                trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (archorView != null) {
                                archorView.setVisibility(View.VISIBLE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (archorView != null) {
                                archorView.setVisibility(View.GONE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View archorView =
                                trackInfoView.findViewById(R.id.album_heading);

                        View sepView =
                                trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (archorView != null) {
                                archorView.setVisibility(View.VISIBLE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (archorView != null) {
                                archorView.setVisibility(View.GONE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View archorView =
                                trackInfoView.findViewById(R.id.year_heading);

                        View sepView =
                                trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (archorView != null) {
                                archorView.setVisibility(View.VISIBLE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (archorView != null) {
                                archorView.setVisibility(View.GONE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View archorView =
                                trackInfoView.findViewById(R.id.shoutcast_heading);

                        View sepView =
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (archorView != null) {
                                archorView.setVisibility(View.VISIBLE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (archorView != null) {
                                archorView.setVisibility(View.GONE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View archorView =
                                trackInfoView.findViewById(R.id.description_heading);

                        View sepView =
                                trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (archorView != null) {
                                archorView.setVisibility(View.VISIBLE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView sv =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (sv != null) {
                                    // Scrolling is posted so it runs after the new text has been
                                    // laid out; the offset comes from the saved state or is 0 for
                                    // a new dialog.
                                    sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (archorView != null) {
                                archorView.setVisibility(View.GONE);
                            }

                            if (sepView != null) {
                                sepView.setVisibility(View.GONE);
                            }

                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item the progress dialog is just removed by a post.
            final AudioItem item =
                    pendingTrackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live item's stream metadata is fetched only if the same URL did not
                    // already return nothing; otherwise the dialog opens with empty info.
                    if (isNewBadHtml(item.url)) {
                        pendingTrackInfoItem = item;

                        TaskCallback<TrackInfo2> listener = new TaskCallback<TrackInfo2>() {
                                @Override public void onTaskComplete(TrackInfo2 info) {
                                    showTrackInfoDialog(item, info);
                                }
                            };
                        MetadataTask task = new MetadataTask(listener);

                        infoLoadTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    // Non-live items have their tags read; the callback clears the task state and
                    // passes the tags to Audio265942_TrackInfoLoadedCallback.
                    pendingTrackInfoItem = item;

                    final TaskCallback<AudioItem> listener = new TaskCallback<AudioItem>() {
                            // The tags are shown by the screen's track info listener.
                            @Override public void onTaskComplete(AudioItem tags) {
                                infoLoadTask = null;
                                pendingTrackInfoItem = null;
                                new Audio265942_TrackInfoLoadedCallback(Audio265942.this, item).onTaskComplete(tags);
                            }
                        };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task =
                                new AssetTrackInfoTask(listener);

                        infoLoadTask = task;

                        try {
                            String assetFile = item.url;
                            // Asset paths are prefixed with the playlist's folder when it is set,
                            // for example folder tracks and file a.mp3 give tracks/a.mp3.
                            String folderPath = playlist != null ? playlist.folder : null;

                            if (folderPath != null && !"".equals(folderPath)) {
                                assetFile = folderPath + "/" + assetFile;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read through their URL.
                        RemoteTrackInfoTask task;

                        task =
                                new RemoteTrackInfoTask(listener);
                        infoLoadTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing when the user leaves the screen.
     */
    @Override protected void onUserLeaveHint() {
    }

    /**
     * Creates the two dialogs once each; the activity then reuses them and refreshes their content
     * in onPrepareDialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's fields.
            trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the OK button and cancelling end the shown state, so the dialog
                            // is not reopened after recreation.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // An indeterminate progress dialog; cancelling it stops the running load and removes
            // the dialog.
            ProgressDialog prgDialog = new ProgressDialog(this);

            dialog = prgDialog;
            prgDialog.setMessage(getString(R.string.getting_track_info));
            prgDialog.setIndeterminate(true);
            prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (infoLoadTask != null) {
                        infoLoadTask.cancel(true);
                        infoLoadTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
}
