/*
 * Runs one playlist screen for audio tracks. It shows the tracks in a RecyclerView, drives
 * playback through a bound AudioService, and keeps seek bar, title and play/pause buttons in step
 * with the service's broadcasts. Depending on whether the track resources are expandable, the
 * playlist is either built straight from resource arrays or loaded, expanded and saved through the
 * Audio265936_PlaylistManager service. The loaded result comes back as a broadcast handled by
 * PlaylistManagerReceiver, which swaps in the new playlist and shares it with the service. The
 * playlist field, audioService, the pending sound request and the track info fields are shared by
 * the lifecycle callbacks, menus, dialogs and receivers. onStart binds the service and registers
 * the receivers, and onStop saves the playlist and undoes both.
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
import android.graphics.Color;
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
 * Handles the play, pause, previous, next, shuffle and repeat buttons through onClick, row taps
 * through onItemClick, and row long presses through the two context menu callbacks. Row actions,
 * track info dialogs and ringtone requests all go through the same playlist field that the adapter
 * displays.
 */
public class Audio265936 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Compares cache service entries with the playlist items on a background thread and reports
     * whether any entry changed, so onPostExecute only redraws the list when needed. It reads
     * everything through the activity field, which must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Becomes true as soon as any cache entry's downloaded flag or state is rewritten. It
            // is boxed into the result at the end.
            boolean changed = false;
            // Both the playlist and the cache service are needed. Without either, nothing is
            // reconciled and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made while the loop is running
                // takes effect on the next run.
                boolean deleteWatched = CacheSettings.isDownloadCheckEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                // With the playback service present, the loop also syncs playing, streaming and
                // paused states. Without it, only downloaded flags are checked, in the else branch
                // below.
                if (activity.audioService != null) {
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(currentPlaylist);
                    // When the service is playing a different playlist, the comparison item is
                    // AudioItem.empty(), so no row in this playlist counts as the playing track.
                    AudioItem playingTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is tested on every pass, so cancel(true) from onStop ends the
                    // loop at the next item instead of finishing the whole playlist.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.url;
                            boolean isPlayingTrack = audioItem.isSameTrack(playingTrack);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                // The downloaded flag survives only when the download check
                                // setting is on and the cache file exists. For example, with the
                                // setting off the flag is cleared even when the file is on disk.
                                // With it on and the file missing, the flag is also cleared.
                                if (item.downloaded && !(deleteWatched && activity.isCacheFilePresent(key))) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto download on, an entry still in QUEUED state gets its
                                // download started, using the same call the add-to-queue menu
                                // action makes. Live sources and items that are not downloadable
                                // are skipped.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else {
                                    // Every other combination lands here. An entry still marked
                                    // PLAYING or STREAMING is reset to STOPPED unless it is the
                                    // service's current track in this playlist. For example, after
                                    // the service moves from row 2 to row 3, row 2's stale PLAYING
                                    // state becomes STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!isPlaylistPlaying || !isPlayingTrack)) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged
                            // otherwise. This runs whether or not the cache already holds the key.
                            if (isPlaylistPlaying && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.url;
                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).downloaded
                                    && !(deleteWatched && activity.isCacheFilePresent(key))) {
                                activity.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread after doInBackground. A cancelled task never redraws, and an
            // unchanged result skips the full notifyDataSetChanged.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The activity whose playlist, services and recycler view the task reads. It must be
         * assigned before execute, or the first access in doInBackground fails.
         */
        Audio265936 activity;
    }

    /**
     * The text fields from 149 to 154 hold the track info dialog's contents. showTrackInfo fills
     * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
     * puts them into the views.
     */
    String trackTitle;
    String trackShoutcast;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;

    /**
     * Vertical scroll offset of the track info dialog's description. It is captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int scrollY;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * listener clear it, and onCreate's playlist load uses a max age of 0 when it is restored as
     * true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * still has it, and it is cleared once info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live stream URL whose metadata fetch returned nothing. isNewUrl compares against it
     * so the same stream is not fetched again, and it is carried in the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding through the playlist manager. It decides whether
     * onStop saves, onRestart reloads, and onCreate loads or builds the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 and then clears the
     * flag. onCreate sets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It is null before the menu exists or after the
     * item was removed, which is why startRefreshAnimation falls back to startProgress.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested while refreshItem was still null.
     * onCreateOptionsMenu replays it, and the flag survives recreation through the instance state.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The playlist the adapter shows and every row action indexes into. It is replaced when the
     * manager broadcasts a loaded or expanded playlist, and it may be swapped for the service's
     * own instance on connect.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cacheBinding;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is saved
     * and restored so the title survives recreation, and it is compared against the no_track
     * string by the receivers.
     */
    private String statusText;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * The views from 178 to 181 are looked up lazily and cached. onStop nulls seekBar and
     * titleView, so they are found again after the next start. A null titleView also makes
     * updateProgress reload the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Play and pause occupy the same spot. updatePlayPauseVisibility keeps one of them visible at
     * a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onServiceConnected and nulled only in onDestroy, so it can still be non-null after an
     * unbind in onStop. Most callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Menu actions fall back to service intents while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background cache reconciliation. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Resource id handed to ShareTextHelper for the fallback share text. The value -1 is passed as
     * is.
     */
    int defaultTextRes = -1;
    /**
     * Sound request held across permission dialogs and activity results: type 1 ringtone, 2
     * notification, 3 alarm. Each request is cleared to -1 once granted, refused or cancelled.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * ARGB color with alpha 0xDF, used to tint the active controls. applyColors overwrites it from
     * the toolbar theme or swatch.
     */
    private int themeColor = 0xDfffffff;

    /**
     * Tint for shuffle and repeat when they are off. applyColors derives it as the theme's
     * secondary color.
     */
    private int normalColor = 0xDfffffff;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart and
     * playTrack from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean bindRequested = false;

    /**
     * Receives the playback service. On connect it caches the service, refreshes progress and
     * reconciles the service's playlist with this screen's one.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // ServiceBinder hands out the service through a reference held in serviceReference.
            // The cast assumes the bound service is an AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes progress right away, so a track already playing shows its position without
            // waiting for a broadcast.
            updateProgress();
            // A paused service starts the blinking current-time label, matching the Paused branch
            // of AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this playlist, positioned at the start and
				// without autoplay, so binding alone never starts sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// When the service already holds the same playlist, the screen adopts the
					// service's instance and gives it to the adapter. Both then read and write one
					// current index and playback state.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
                // Starts track 0 once when needsRefresh was set. The flag is cleared right after
                // so a later reconnect does not restart playback.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // Icons come from the saved preferences through getShuffleMode and getRepeatMode, not
            // from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the per-screen cache file, so entries from other playlists are not mixed in.
            audioCacheService.switchCache("Audio265936_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Flags from 271 to 275 decide which context menu entries are added and whether their handlers
     * act. Ringtone, notification and alarm start off, and share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Toggles the current-time label while playback is paused. It is started on Paused and stopped
     * on every other state.
     */
    private BlinkController blinkController;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables touch views and dialogs on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 if no display is available.
     */
    private int rotation = -1;

    /**
     * Builds the blink runnable. Each tick flips the label between INVISIBLE and VISIBLE.
     * blinkVisible starts false, so the first tick hides the label, the second shows it, and so
     * on.
     */
    public Audio265936() {
        blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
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
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds share text as "title (album, artist, year)" with the missing parts left out, then
     * appends the URL when showsUrl allows. For example, title "Song", artist "Ann" and year
     * "1999" with no album give "Song (Ann, 1999)". An item without a title falls back to its URL
     * alone.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas come only between present parts, and the parentheses are added only when
                // at least one of album, artist or year exists.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URL suffix is added only on the titled path. An untitled item already shows
                // the URL.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string; empty stays empty.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Needs write access to external storage before setting a sound. When access is already
     * granted, it calls setAsSound at once and clears the pending request. Otherwise it keeps the
     * request in pendingType and pendingPosition for onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int soundType, int position) {
        pendingType = soundType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal, it first explains why through a dialog. Only the OK button
            // goes on to ask the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType, set just above, is sent as the request code so the
                                // result maps back to the sound type.
                                ActivityCompat.requestPermissions(Audio265936.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                // Any other button drops the pending request, so a later result
                                // cannot act on it.
                                pendingType = -1;
                                pendingPosition  = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition  = -1;
                    }
                });
            }
            else {
                // The sound type doubles as the permission request code.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            // Maps the request type to the RingtoneManager constant: 1 ringtone, 2 notification, 3
            // alarm. Any other value does nothing.
            switch(soundType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so it is cleared to -1 for both fields.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist file, passing maxAge
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. For example, 24L * 60 * 60 * 1000 is 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.action.LOAD", null, this, Audio265936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265936_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns fetched info into the track info dialog. The task and pending item are dropped first,
     * so a save after this point does not restart the fetch. The UI work is posted to the
     * main-thread handler, whatever thread the callback ran on.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog first, so the info dialog replaces it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    // With no metadata, only the item title is shown and the stream section stays
                    // empty, which onPrepareDialog then hides.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        // A non-empty song title goes after a blank line. For example, "Station"
                        // and "Song" become "Station", an empty line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackShoutcast = ((info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator
                                + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + separator
                                + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + separator
                                + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + separator
                                + getString(R.string.metadata_bitrate, new Object[]{info.bitrate}));
                    }
                    // This path has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Only a live stream that returned nothing on its first request is remembered.
                    // isNewUrl then reports false for it, and the next request shows the dialog
                    // without fetching.
                    if (item.source.isLive() && isNewUrl(item.url) && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to themeColor and keeps the current drawable. Every other mode
     * resets the drawable and uses normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the one in the service, then updates the
     * icon, persists the choice and shows the toast. Switching to SHUFFLE reorders both playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameTracks says it differs from
                // playlist. When both fields hold the instance adopted in onServiceConnected, that
                // instance was already shuffled above.
                boolean shouldShuffle = playlist != null ? !currentPlaylist.hasSameTracks(playlist) : true;
                if (shouldShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Saved under PLAYLIST_MODE in APP_PREFS, which getShuffleMode reads back. commit writes
        // before the method returns.
        SharedPreferences sharedPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent. The toolbar button passes text to confirm the
        // change.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with themeColor
     * to show they are on, and OFF uses normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, saves it under
     * REPEAT_MODE in APP_PREFS, and optionally confirms with a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Play is hidden only while playing is true and the service holds this playlist. A track from
     * another playlist leaves the play button showing. The buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a cache service or with an empty URL. Otherwise it checks for the file
     * at the path the cache service reports for the URL.
     */
    private boolean isCacheFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * A null URL is never new. Any other URL is new unless it equals lastBadHtml, so while
     * lastBadHtml is null every non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        boolean isNewUrl = false;
        if (url != null) {
            isNewUrl = !url.equals(lastBadHtml);
        }
        return isNewUrl;
    }

    /**
     * Keeps the sound request, then offers the system screen that grants write settings for this
     * package. onActivityResult with request code 50 resumes the request. Cancel or the negative
     * button drops it.
     */
    private void showWriteSettingsDialog(int soundType, int position) {
        pendingType = soundType;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        startActivityForResult(i, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service and carries over the service's current track
     * and playback state. Callers assign the loaded playlist to the playlist field first, so the
     * matches check compares against the new one.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // The service is playing a different playlist, so it is left untouched and
                        // does not get the loaded one.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service playlist's index is missing or points at a different item
                    // than the service's current item, the index is found again in the loaded
                    // playlist, first by item and then by URL.
                    if (currentIndex == RecyclerView.NO_POSITION || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == RecyclerView.NO_POSITION) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = RecyclerView.NO_POSITION;
                        }
                    }
                    // An index that is still NO_POSITION or out of range leaves the loaded
                    // playlist's own index as it is.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the playlists already match, so rows show
                // the service's real state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet. In that case the loaded one is
            // handed over with no index carried across.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing. The single Toast is created once and its text replaced on
     * each call.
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
     * A color of Color.WHITE means the primary color of the toolbar theme is used. Color.WHITE is
     * 0xFFFFFFFF, which is -1 as an int, so onCreate's applyColors(-1) takes this path. Any other
     * color is used as given.
     */
    private void applyColors(int themeColor) {
        if (themeColor == Color.WHITE) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            this.themeColor = themeColor;
        }

        // Without a toolbar theme attribute, normalColor equals themeColor, so active and inactive
        // indicators look the same.
        normalColor = this.themeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
        }

        // Play, pause, previous, next and both time labels take themeColor. Shuffle and repeat
        // start in normalColor until their update methods tint them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.themeColor);
        }
    }

    /**
     * Checks that external storage is mounted, that the row exists, that the item is not a live
     * stream, and that a ringtone is only set on a device with a phone radio. It then hands item,
     * folder and type to SetRingtoneService. Each failure shows a long toast instead.
     */
    private void setAsSound(int selectedItem, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                }
                if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// getTypeName throws for any other type, but this method is only called
						// with the three RingtoneManager constants.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
							i.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
                }
                else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service exists and its playlist isSamePlaylist as this screen's. Most
     * controls and broadcasts are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(servicePlaylist);
        }
        return isPlaying;
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Before Android 6.0 (API 23), write settings access was granted at install, so the check
     * returns true. From API 23, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Moves the playlist to the row, hands the playlist to the service and starts the play action
     * with the row index. It needs recyclerView, which onCreate sets. Without an adapter item or a
     * service, only the current index changes.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(AUDIO_TRACK_INDEX, listIndex);

                startService(intent);

                // Nulling titleView makes the next updateProgress fetch the new track's title from
                // the service.
                titleView = null;
                if (serviceBound) {
                    updateProgress();
                }
                else {
                    // When not bound yet, it binds with the same play intent, and
                    // onServiceConnected refreshes progress once the service arrives.
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Returns "audio_event". Callers currently discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    private String getTypeName(int type) {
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
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * on recreation.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a base playlist, hands it to the manager through its static setLoadedPlaylist, then
     * starts EXPAND with the four resource array ids and the JSON file name. The answer arrives as
     * a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265936_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265936/playlist_748421_540217_265936";
        expander.expandMode = com.mivorio.dev540217.app748421.Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The playlist is handed over before startService, so the manager already has it when the
        // intent arrives.
        Audio265936_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265936_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265936_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265936_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265936_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265936_playlist.json");
        // The intent also asks the manager to save the expanded playlist to the JSON file, so the
        // PLAYLIST_EXPANDED branch does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist into it. Then it
     * scrolls to the row saved by savePlaylistState, and on a pending refresh it may start track
     * 0.
     */
    void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265936)
                );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex lives in this activity's own preferences, not APP_PREFS, and defaults
                // to the top row.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play happens when the service is stopped, or when it is paused on a
                // different playlist. A paused track of this same playlist is left alone.
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && playlistChanged);
                if (shouldPlay) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from APP_PREFS with OFF as the default. valueOf throws
     * IllegalArgumentException if a stored name no longer matches an enum constant. The null
     * fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. The result
     * drives the toolbar toggle and the checked menu item.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row for refreshAdapter, replacing NO_POSITION (-1) for an
     * empty or unlaid list with 0. It also stores the playlist's playback state name and current
     * index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * PHONE_TYPE_NONE means the device has no phone radio. When no TelephonyManager is returned,
     * the answer defaults to true.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            hasPhoneService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view. If the menu doesn't exist yet, it sets startProgress
     * so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    /**
     * Collapses the action view if present. startProgress is always cleared, so a menu created
     * later does not start the animation.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * The seek bar is found again on every call. It is enabled only when the service holds this
     * playlist, and is then filled from the service's duration and position. A position or
     * duration of -1 shows "0:00". While playing, progressUpdater is scheduled one second later.
     */
    private void updateProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only a null titleView triggers a title refresh. playTrack and onStop null it
                    // for exactly this purpose.
                    if (titleView == null) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh loop in progressUpdater. The Playing
                        // broadcast calls this method again, so the loop starts again after a
                        // pause.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user move playback, and only when the service holds this
                // playlist. The time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the seek bar and time label, then posts itself again after 1000 ms while the service
     * is playing. The loop ends when playback stops or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Hands the current playlist to the manager through its static field, then starts SAVE for the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.action.SAVE", null, this, Audio265936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265936_playlist.json");
        Audio265936_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position such as NO_POSITION is ignored. A valid row starts playing through
        // playTrack.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry's item id is the row position and its group id is the action, which is how
     * onContextItemSelected knows both. An invalid position adds nothing, so no menu appears.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry also needs a phone radio. The notification, alarm and share entries
            // depend only on their flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_FILE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265936_activity_title);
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
     * Class names read from the activity_000_classes string array.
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
     * Delegates to the shared parentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by showWriteSettingsDialog. If access is
     * now allowed, the pending request continues through setSoundWithPermission, which may still
     * ask for storage access. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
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
            int id = view.getId();
            // Play hands the playlist to the service and starts the play action at the playlist's
            // current index, or at 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(AUDIO_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AUDIO_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous is sent to the service.
                // Otherwise only the playlist's own index moves back and the list is redrawn, and
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Mirrors the previous button. Outside playback, advance with MANUAL moves the
                // index forward and the list is redrawn to show the new current row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService .getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(com.mivorio.dev540217.app748421.Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
                // playlist's field.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a saved
                // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keys from 1281 to 1294 name the instance state values written in onSaveInstanceState and
     * read in onCreate.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String INSTANCE_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_KEY = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String INSTANCE_LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String INSTANCE_START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String INSTANCE_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT_KEY = "StatusText";

    /**
     * Extras attached to the play and start intents sent to AudioService.
     */
    private static final String AUDIO_TRACK_INDEX = "com.mivorio.dev540217.app748421.extra.TRACK_INDEX";
    private static final String AUDIO_PLAYER_TYPE = "com.mivorio.dev540217.app748421.extra.PLAYER_TYPE";
    /**
     * Name of the shared preferences file holding the shuffle and repeat modes. It is separate
     * from the activity preferences that hold the list position.
     */
    private static final String APP_PREFS = "com.mivorio.dev540217.app748421.AudioActivity";

    /**
     * Ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6. onContextItemSelected also handles 11
     * to 19.
     */
    private static final int CONTEXT_MENU_FILE_MENU_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_MENU_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_MENU_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_MENU_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_MENU_GROUP = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_MENU_GROUP = 11;
    private static final int CONTEXT_MENU_ADD_TO_QUEUE_MENU_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int CONTEXT_MENU_START_NOW_MENU_GROUP = 14;
    private static final int CONTEXT_MENU_PLAY_MENU_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_MENU_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_MENU_GROUP = 17;
    private static final int CONTEXT_MENU_SET_POSITION_TO_ZERO_MENU_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_MENU_GROUP = 19;

    /**
     * The item id is the row position and the group id selects the action. Ids equal to
     * NO_POSITION, and unknown groups, go to the superclass. Every known group reports handled
     * even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int groupId = 0;
        int selectedItem = item.getItemId();
        if (selectedItem != RecyclerView.NO_POSITION) {
            groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_FILE_MENU_GROUP:
                    // Each sound group checks its flag first. If write settings access is already
                    // allowed, it goes straight to the storage permission step. Otherwise it first
                    // sends the user to the settings screen.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, selectedItem);
                        }
                        else {
                            showWriteSettingsDialog(1, selectedItem);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_NOTIFICATION_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, selectedItem);
                        }
                        else {
                            showWriteSettingsDialog(2, selectedItem);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_ALARM_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, selectedItem);
                        }
                        else {
                            showWriteSettingsDialog(3, selectedItem);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The fetch does not start here. showDialog leads to onPrepareDialog,
                            // which reads pendingItem and starts the right task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null) {
                                // Uses the row's own text. When that is empty, the same fallback
                                // as the toolbar share action is used.
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, defaultTextRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    handled = true;
                    break;
                case CONTEXT_MENU_START_NOW_MENU_GROUP:
                    playTrack(selectedItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_MENU_PLAY_MENU_GROUP:
                    playTrack(selectedItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Rewinds to 0 only when the service plays this playlist and the row is its
                // current track. The cached position is reset whether or not the row is playing,
                // and the list is redrawn when either happened.
                case CONTEXT_MENU_SET_POSITION_TO_ZERO_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                        if (isPlaying && playlist.isCurrentIndex(selectedItem)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(selectedItem), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Stop and pause below act only on the row the service is currently playing.
                // Tapping them on another row does nothing.
                case CONTEXT_MENU_STOP_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                        if (isPlaying && playlist.isCurrentIndex(selectedItem)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService .getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_PAUSE_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                        if (isPlaying && playlist.isCurrentIndex(selectedItem)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Both download entries skip live and non-downloadable items. Download and add to
                // queue differ only in the last argument to download, and in the fallback intent's
                // AUTOPLAY extra, which is true here and false for add to queue.
                case CONTEXT_MENU_DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_ADD_TO_QUEUE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD_MENU_GROUP:
                    // Cancelling needs the bound cache service and has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_DELETE_CACHE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state, then either loads the
     * playlist through the manager, builds it straight from resources, or waits for a load already
     * in progress. Colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265936_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as music_controls.
            stub.setInflatedId(-1);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean doRefresh = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO_KEY);
            // A saved pending item means a fetch was interrupted. It forces a fresh playlist load
            // below so the dialog can be rebuilt.
            if (pendingItem != null) {
                doRefresh = true;
            }
            trackTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_KEY);
            scrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgress = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_IS_EXPANDABLE_KEY);
        }

        needsRefresh = false;

        final boolean getTrackInfo = doRefresh;

        // The manager is idle, so this screen decides the source itself.
        if (!Audio265936_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265936_track_types, R.array.Audio265936_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean restoringTrackInfo = showingTrackInfo || getTrackInfo;
                // While track info is being restored, maxAge 0 is passed. Otherwise 24L * 60 * 60
                // * 1000 = 86,400,000 ms, one day, computed in long arithmetic.
                long maxAge = restoringTrackInfo ? 0L : 24L * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable tracks are built straight from the four resource arrays with the
                // saved modes and shown at once, with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265936/playlist_748421_540217_265936";
                expander = expander.withResources(
                        this,
                        R.array.Audio265936_track_files,
                        R.array.Audio265936_track_titles,
                        R.array.Audio265936_track_descriptions,
                        R.array.Audio265936_track_types
                );
                expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // A load is already running, so the screen waits for its broadcast. Only a fresh start
            // recomputes expandability, because a recreated one restored it above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio265936_track_types, R.array.Audio265936_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio265936_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 equals Color.WHITE, so the controls first take the toolbar theme's primary color
        // until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * The track info dialog's view is kept in trackInfoView for onPrepareDialog. Both of its
     * dismiss paths clear showingTrackInfo so it is not restored again. The progress dialog's
     * cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. removeDialog drops the cached dialog,
                        // so the next showDialog builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with its icon. When shareVisible is false it
        // is removed instead.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference after
     * the superclass cleanup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Prefers the service's title unless it is the no_track placeholder, then appends
                // the URL when the current item allows it. Without a current service track, the
                // playlist's current item is used through getNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                            text = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, defaultTextRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
            }
            // Saves the scroll position first, then starts a new expansion from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // The three repeat entries are consumed only when a playlist exists. Otherwise they
            // fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            // The shuffle entries leave consumed false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state on every pause, so refreshAdapter can scroll
        // back later.
        savePlaylistState();
        configChanging = false;
    }

    /**
     * For the info dialog, it fills the title, falling back to track_has_no_title, and hides each
     * empty section together with its heading and divider. For the progress dialog, it starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleView.setText(trackTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final TextView artistView;
                    {
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                    }
                    final TextView albumView;
                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                    }
                    final TextView yearView;
                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                    }
                    final TextView shoutcastView;
                    {
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog lays out
                                    // its text. Scrolling before layout would have no height to
                                    // move through.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, scrollY);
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
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Captured so the callbacks below show info for this item even if pendingItem changes
            // later.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isLive = item.source.isLive();
                if (isLive) {
                    String url = item.url;
                    // Live streams get a metadata fetch unless this URL already returned nothing
                    // before. In that case the title-only dialog is shown at once.
                    if (isNewUrl(url)) {
                        pendingItem = item;
                        TaskCallback<TrackInfo2> callback = new TaskCallback<TrackInfo2>() {
                            @Override
                            public final void onTaskComplete(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            public final void handleError(AudioItem lastItem, String errorMessage) {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        MetadataTask streamInfoTask = new MetadataTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{url});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // The tags are shown by the screen's track info listener.
                    TaskCallback<AudioItem> callback = new TaskCallback<AudioItem>() {
                        @Override
                        public final void onTaskComplete(AudioItem tags) {
                            trackInfoTask = null;
                            pendingItem = null;
                            // Found tags go to Audio265936_TrackInfoLoadedCallback with the item.
                            // The task and pending item are cleared first.
                            new Audio265936_TrackInfoLoadedCallback(Audio265936.this, item).onTaskComplete(tags);
                        }

                        public final void handleError(AudioItem lastItem, String errorMessage) {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };
                    // Bundled asset tracks are read from an asset file descriptor. Other tracks
                    // are fetched by URL.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            // Asset tracks live under the playlist folder when one is set. For
                            // example, folder "audio" and url "a.mp3" open "audio/a.mp3". playlist
                            // may still be null here after a rotation.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing or stored compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e) {
                            // Clears the fetch state and shows the title-only dialog from a posted
                            // runnable, outside the current onPrepareDialog call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed from a posted runnable, so
                // removal happens after showDialog has finished with it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the saved modes each time the menu
     * opens. Unknown repeat values check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = shuffleMenu
                        .findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuItem = R.id.repeat_mode_off;
                        break;
                    default:
                        menuItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(menuItem);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by setSoundWithPermission. A grant sets
     * the sound for pendingPosition. The pending request is cleared after every result, including
     * codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed when returning to the screen. An EXPANDED status
     * expands again, and a SAVED status reloads from the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio265936_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(24L * 60 * 60 * 1000);
                }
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

    /**
     * Marks the coming recreation as a configuration change, and returns the superclass's object
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        Object o = super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is running. Its presence makes onCreate
        // reload and the dialog fetch again.
        if (pendingItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(INSTANCE_LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored scrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    scrollY = scroll.getScrollY();
                    outState.putInt(INSTANCE_TRACK_INFO_SCROLLY_KEY, scrollY);
                }
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_KEY, trackDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS_KEY, startProgress);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(INSTANCE_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback service once per start, with player type 0, and registers the three
     * receivers. The null checks and the nulling in onStop keep each receiver registered at most
     * once. Progress is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
                intent.putExtra(AUDIO_PLAYER_TYPE, 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateProgress();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * and unbinds even a bind that has not connected yet. It then unregisters the receivers and
     * drops cached views, which ends the progressUpdater loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio265936_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Dropped so the next start looks the views up again and reloads the title from the
        // service.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A non-white toolbar swatch colors the music controls bar. The title background swatch goes
     * to applyColors, where white means the toolbar theme's primary color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleBackgroundColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(titleBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED carries a
     * PlaybackState name, which valueOf parses and which throws if the name is unknown. Each state
     * then updates the seek bar, buttons, blinking and title, and the list is redrawn so rows show
     * the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra(AUDIO_PLAYER_TYPE, 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A stopped track blanks the title, unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing restarts the progress loop through updateProgress and stops
                            // any blinking from a pause.
                            updateProgress();
                            updatePlayPauseVisibility(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the current time.
                            updatePlayPauseVisibility(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Text that arrives while the service is stopped
                    // blanks the title, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTitleText(text);
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title. A null message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results. Neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every intent is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Answers the playlist manager. A loaded or expanded playlist becomes the screen's playlist
     * with the saved modes, is synced with the service and redrawn. A missing saved playlist
     * triggers expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. The value is false
                // without a service, true when the service has no playlist or the same playlist,
                // and false when it has a different one.
                boolean serviceHasThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio265936_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing happens before the adapter refresh, so rows are drawn with the
                    // service's current index and playback state.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is written back right away through the manager.
                    savePlaylist();

                    // The service gets the new instance only if it had no playlist or this one, so
                    // a service playing another screen's tracks is left alone.
                    if (serviceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgress();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            // Restores the blinking label when the service is paused on this
                            // playlist.
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals((action))) {
                // No usable saved playlist exists, so a new one is expanded from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded branch, without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceHasThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio265936_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh spinner always stops
                // after an expansion result.
                stopRefreshAnimation();
			}
            else {
                if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                }
                else if ("com.mivorio.dev540217.app748421.Audio265936.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The status extra is parsed with valueOf. Only ERROR_EXPANDING has an
                        // effect, stopping the refresh spinner.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
