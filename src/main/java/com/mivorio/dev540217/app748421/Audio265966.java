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

import com.mivorio.dev540217.app748421.Playlist.RepeatMode;
import com.mivorio.dev540217.app748421.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio265966
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean loggingEnabled = true;

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event"; it takes no input and
     * returns the same string on every call.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio265966_activity_title);
    }

    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * about this instance with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Passed unchanged to ShareTextHelper.getDefaultText whenever share text would otherwise be
     * empty; nothing in this class assigns it a value other than -1.
     */
    int defaultNameSource = -1;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStoragePermission(int requestCode, int index)
    {
        // The code and index are stored before any prompt appears, because the permission dialog,
        // the rationale dialog and onRequestPermissionsResult all run later and only these fields
        // tell them which track and which sound type were asked for.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Three outcomes follow: show a rationale dialog first, ask for the permission straight
        // away, or, when it is already granted, set the sound immediately and clear the pending
        // state.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Only the positive button goes on to the system prompt, and it uses
                // pendingRequestCode so the result comes back under the same code; the negative
                // button, any other button and cancelling all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio265966.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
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
            } else
            {
                // The result arrives in onRequestPermissionsResult under this same request code,
                // which then reads pendingTrackIndex to find the track.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else
        {
            // Permission is already held, so the request code is mapped to its RingtoneManager
            // type here; a code outside 1 to 3 falls through and does nothing apart from clearing
            // the pending state.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both fields hold -1 when no request is pending and are always set and cleared together; they
     * carry one ringtone request across the write-settings screen, the rationale dialog and the
     * storage permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1, 2 and 3 mirror the mapping in requestStoragePermission; only grantResults[0] is
        // checked, because exactly one permission is requested, and an empty array (a cancelled
        // prompt) or a denial sets nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }
        // Pending state is cleared after every result, including one for a code this class does
        // not handle and passes to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reads the repeat mode from the shared preferences file, falling back to OFF when nothing is
     * stored. valueOf either returns a constant or throws for an unknown name, so the fallback
     * chain further down only runs when getSharedPreferences returned null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String repeatModeName =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            // Fallback order is the activity's playlist, then the bound service, then OFF.
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL; the
     * fallback chain is reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String shuffleModeName =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Everything saved here is read back in onCreate, not in onRestoreInstanceState, so the key
     * strings on both sides must match exactly, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            // A fetch that was still running is saved as its item, so onCreate sees it and
            // restarts the track info flow after recreation.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view at save time; it is saved only
        // while the dialog is showing and the scroll view exists, and onCreate reads it with a
        // default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Saved state is applied in onCreate, which also needs it to decide how the playlist is
        // loaded, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set when the framework asks for a retained non-configuration instance and reset to false in
     * every onPause.
     */
    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Color.WHITE (-1) means "use the color of the toolbar theme"
    private void applyThemeColors(int aColor)
    {
        // White means no usable title color, so the primary color comes from the toolbar theme
        // attribute; when that attribute is 0, primaryColor keeps its previous value.
        if (aColor == Color.WHITE)
        {
            int attribute = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attribute));
            }
        } else
        {
            primaryColor = aColor;
        }

        // The accent color starts as the primary color and is replaced by the theme's secondary
        // color derived from it when the toolbar theme attribute resolves.
        accentColor = primaryColor;
        int attribute = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attribute != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attribute), primaryColor);
        }

        // Playback buttons, the track title and both time labels get the primary color; the
        // shuffle and repeat indicators get the accent color, which updateShuffleIndicator and
        // updateRepeatIndicator later change to primary when a mode is active.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null)
        {
            shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null)
        {
            repeatIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of any color other than white repaints the control bar background and is kept in
     * toolbarColor; the title color always goes to applyThemeColors, where white makes it fall
     * back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleColor)
    {
        if (swatchRGB != Color.WHITE)
        {
            toolbarColor = swatchRGB;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    /**
     * Asks Audio265966_PlaylistManager to load the saved playlist file, passing the file name and
     * a maximum age in milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that come back. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.action.LOAD", null, this, Audio265966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265966_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Shows the track info when the asset could not be opened
    private static class TrackInfoFailure implements Runnable
    {
        /**
         * Posted through the handler when an asset cannot be opened, so the dialog still shows the
         * item's title and description.
         */
        public TrackInfoFailure(Audio265966 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public void run()
        {
            // Null metadata sends showTrackInfo down its branch without listener figures, which
            // leaves the stream section empty and hidden.
            activity.showTrackInfo(item, null);
        }

        private Audio265966 activity;
        private AudioItem item;
    }

    /**
     * Posted when progress dialog 3 is prepared with no item to fetch, for example when it is
     * restored after the fetch state was lost; it removes the progress dialog and forgets the
     * item.
     */
    private static class NoTrackRunnable implements Runnable
    {
        public NoTrackRunnable(Audio265966 activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            activity.removeDialog(3);
            activity.pendingTrackInfoItem = null;
        }

        private Audio265966 activity;
    }

    /**
     * Receives the result of MetadataTask for live items. A null result is replaced by
     * TrackInfo2.empty(), which showTrackInfo compares against by identity; that comparison is
     * what makes it remember the URL in lastBadHtml so the next request for the same stream skips
     * the fetch.
     */
    private static class MetadataListener
            implements TaskCallback<TrackInfo2>
    {
        public MetadataListener(Audio265966 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public void onTaskComplete(final TrackInfo2 metadata)
        {
            activity.showTrackInfo(item,
                    (metadata != null ? metadata : TrackInfo2.empty()));
        }

        private Audio265966 activity;
        private AudioItem item;
    }

    /**
     * Receives tags for non-live items from AssetTrackInfoTask or RemoteTrackInfoTask, clears the
     * task and pending item first so a restore cannot restart a finished fetch, then hands the
     * tags to TrackInfoReadyListener.
     */
    private static class TrackInfoResultListener
            implements TaskCallback<AudioItem>
    {
        public TrackInfoResultListener(Audio265966 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public void onTaskComplete(final AudioItem tags)
        {
            // The tags are shown by the screen's track info listener; null tags show title and
            // description only.
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            new TrackInfoReadyListener(activity, item).onTaskComplete(tags);
        }

        private Audio265966 activity;
        private AudioItem item;
    }

    /**
     * The fetch currently running for dialog 3; it is cancelled when that dialog is cancelled and
     * in onDestroy, and cleared when a result arrives or showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A null URL counts as not different, so a live item without a URL goes straight to track info
     * without metadata instead of starting a fetch.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
     * the failure runnables use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Clears the task and pending item at once, then does all dialog work in a posted runnable,
     * which removes the progress dialog, fills the track info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if (metadata != null && metadata != TrackInfo2.empty())
                    {
                        // With metadata, the title gets the song name after a blank line, so item
                        // title "Radio" and song "Tune" give "Radio", a blank line, then "Tune";
                        // an empty song title keeps the item title alone.
                        String crlf = System.getProperty("line.separator");
                        String description;
                        if (metadata.getSongTitle().length() > 0)
                        {
                            description = (item.title + crlf + crlf +
                                           metadata.getSongTitle());
                        } else
                        {
                            description = item.title;
                        }
                        trackInfoTitle = description;
                        String onlineStatus;
                        // Any nonzero online value counts as online.
                        if (metadata.online != 0)
                        {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else
                        {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        // Five lines in order: online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from a formatted string
                        // resource.
                        trackInfoShoutcast =
                            (onlineStatus + crlf +
                             getString(R.string.metadata_current_listeners,
                                       metadata.currentListeners, metadata.uniqueListeners) + crlf +
                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                             getString(R.string.metadata_bitrate, metadata.bitrate));
                    } else
                    {
                        // Without metadata there are no listener figures, and an empty shoutcast
                        // text makes onPrepareDialog hide that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // On this path artist, album and year are always blanked, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens at the top; showingTrackInfo lets onPrepareDialog fill
                    // the view and lets onSaveInstanceState keep the dialog across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only a live item whose metadata was exactly TrackInfo2.empty() is
                    // remembered, so a later request for the same URL shows the plain info without
                    // fetching again.
                    if (item.source.isLive() && metadata == TrackInfo2.empty() && isDifferentFromLastBad(item.url))
                    {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /** The track info dialog opens at its top. */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in the accent color; SHUFFLE keeps
     * the current drawable and switches to the primary color.
     */
    private void updateShuffleIndicator(ShuffleMode playlistMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the indicator, stores the mode in preferences with a synchronous commit and shows the status
     * text when there is one.
     */
    private void setPlaylistMode(ShuffleMode mode, String status)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's list is shuffled on its own only when the activity has no playlist or the
        // two lists are not hasSameTracks; otherwise only its mode is set.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the primary
     * color, and ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated through its setter and the activity's playlist through its field,
     * then the icon and the stored preference follow, so getRepeatMode returns the new value
     * afterwards.
     */
    private void setRepeatMode(RepeatMode repeatMode, String status)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    /**
     * Positive and negative buttons share one click listener, told apart by the button id; the
     * cancel listener covers the back key and touches outside the dialog, which press no button at
     * all.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, onClickListener)
               .setNegativeButton(android.R.string.cancel, onClickListener)
               .setOnCancelListener(onCancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the argument is true and
     * the service holds this playlist, so passing true while the service works on another list
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean isPrepared)
    {
        boolean playing = (isPrepared && isServicePlayingOurPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else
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
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as GSM,
     * so the device is assumed to have a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int type =
            (tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM);
        return (type != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the request, asks for confirmation and on OK opens the system write-settings screen
     * for this package; onActivityResult then continues to requestStoragePermission, so the full
     * order is write settings, storage permission, setAsRingtone.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                                          startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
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
     * Kept apart from the ringtone request codes 1 to 3, which share the pending fields with it.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Before API level 23 the write-settings permission is granted at install time, so the check
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        } else
        {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // The result code is not used; canWriteSettings is asked again, and the flow goes on only
        // when both pending fields are still set, otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initial colors until applyThemeColors runs, which onCreate calls last.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Inflated once when dialog 2 is created and refilled in every onPrepareDialog;
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is wanted: set before showDialog(3), read by onPrepareDialog(3), cleared
     * by results, cancel and onDestroy, and saved as a Parcelable so a fetch running during
     * recreation starts again.
     */
    AudioItem pendingTrackInfoItem;

    // Dialog 2 shows the track info, dialog 3 is the progress while getting it
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs are created once per id and reused until removeDialog; content is set in
        // onPrepareDialog, which runs before every show.
        switch (id)
        {
            case 3:
            {
                final ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request creates it
                // afresh; when no task is running the cancel does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2:
                // The view is kept in a field so onPrepareDialog can fill the same instance each
                // time this dialog is reused.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder =
                    new android.support.v7.app.AlertDialog.Builder(this);
                trackInfoDialogBuilder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation once the user has closed it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoDialogBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * One Toast is created lazily and its text replaced for later messages; null or empty messages
     * are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 fills five sections (title, artist, album, year, stream data, description);
        // every section except the title shows its heading, divider line and text only when its
        // string is non-empty and hides all three otherwise.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id)
        {
            case 2:
                if (this.showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        } else
                        {
                            // An empty or null title still shows a placeholder, because the title
                            // line is never hidden.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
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
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; the offset is restored only when the description section is
                                // visible.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 being prepared is what starts the fetch, so showDialog(3) must come
                // after pendingTrackInfoItem is set.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // Live items fetch stream metadata unless their URL is the last one that came
                    // back empty, in which case they show plain info at once.
                    if (item.source.isLive())
                    {
                        if (isDifferentFromLastBad(item.url))
                        {
                            pendingTrackInfoItem = item;
                            MetadataTask task = new MetadataTask(new MetadataListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else
                        {
                            this.showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                        boolean filled = false;
                        // Asset items are opened from the APK assets under the playlist folder, so
                        // folder "music" and URL "a.mp3" open "music/a.mp3"; a null or empty
                        // folder uses the URL alone. Other non-live items fetch tags from their
                        // URL.
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String assetName = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetName = folder + "/" + assetName;
                                }
                                final AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(fd);
                                filled = true;
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        } else
                        {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                            filled = true;
                        }

                        // Only a failed asset open leaves filled false; the item is then shown
                        // without tags through a posted TrackInfoFailure.
                        if (!filled)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFailure(this, item));
                            }
                        }
                    }
                } else
                {
                    if (handler != null)
                    {
                        // With no item, the progress dialog is removed in a posted runnable, after
                        // the framework has finished showing it.
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * These flags gate both the context menu entries and their actions; this class only ever reads
     * them, so ringtone, notification and alarm stay off and share stays on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Controls the share action in the options menu, separately from shareEnabled, which controls
     * the context menu entry.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other type
     * throws, and callers here only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        final String ringtoneTypeName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
        // the request ends with a message naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem current =
                    (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (current != null) {
                    if (current.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message =
                            getString(R.string.unable_to_set_live_stream,typeName);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The item, its playlist folder and the sound type go to
                        // SetRingtoneService; its outcome is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", current);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    String message =
                        getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String message =
                    getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message =
                getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The menu item id carries the track position and the group id carries the action, as set up
     * in onCreateItemContextMenu. A known group always reports handled, even when its feature flag
     * stops it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        // A position of -1 means no track was attached, so the item goes to super.
        if (position != -1) {
            switch (item.getGroupId())
            {
                case 1: // set as ringtone
                    // Groups 1 to 3 run only when their flag is on; with write-settings already
                    // granted they go straight to the storage permission step, otherwise they ask
                    // for write-settings first with the same code and position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            final AudioItem listItem = playlist.getItem(position);
                            if (listItem != null) {
                                sendIntent = new Intent();
                                String message = buildListeningText(listItem);
                                // An empty text means the item had neither title nor URL, so a
                                // default name is used.
                                if (message.length() == 0) {
                                    // "Listening to"
                                    message = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, defaultNameSource));
                                }
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                String message =
                                    getString(R.string.error_could_not_get_selected_item);
                                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            String message =
                                getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem sourceItem = playlist.getItem(position);
                        if (sourceItem != null) {
                            sourceItem.source.isLive();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackInfoItem = sourceItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // play, then download
                    if (playlist != null) {
                        AudioItem szItem = playlist.getItem(position);
                        if (szItem != null && szItem.isDownloadable() && !szItem.source.isLive()) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it. The third argument of download matches the
                            // AUTOPLAY extra: true here, false for a plain download.
                            if (cacheService != null) {
                                cacheService.download(szItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", szItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem szItem = playlist.getItem(position);
                        if (szItem != null && szItem.isDownloadable() && !szItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(szItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", szItem.url);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback as
                    // there is for download and delete.
                    if (playlist != null && cacheService != null) {
                        AudioItem szItem = playlist.getItem(position);
                        if (szItem != null) {
                            cacheService.cancelDownload(szItem.url);
                        }
                    }
                    break;
                case 14: // play
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only on the track the service is playing from this
                    // playlist; any other row is ignored. The start index and auto-play are reset
                    // before the action is sent.
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        // The playing track is sought to 0 in the service and its cached position
                        // reset; any other track only has its cached position reset, which needs
                        // the bound cache service. Rows are redrawn only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPosition(playlist.getUrl(position), 0);
                            }
                            rewound = true;
                        } else
                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUrl(position), 0);
                            rewound = true;
                        } else
                        {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // remove from cache
                    if (playlist != null) {
                        AudioItem szItem = playlist.getItem(position);
                        if (szItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(szItem.url);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE",
                                                           null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", szItem.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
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
     * Toggled on each blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Polls the service once a second and reschedules itself only while the service is playing, so
     * pausing ends the loop; updateSeekBar starts it again. A position of -1 shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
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
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Toggles the current time text while the player is not advancing
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the time and the second shows it,
                // alternating until stopped.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void updateSeekBar()
    {
        // Looked up again on every call, because onStop drops the cached SeekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only when the service holds this playlist, so dragging cannot
            // seek a track from another list.
            if (audioService != null && isServicePlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after playTrackAt or onStop, so the title is taken
                    // from the service then.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    // The service reports -1 for an unknown position or duration, which is shown
                    // as "0:00".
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
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; progress set in code by the poll loop or
                        // broadcasts does not send seeks back to the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingOurPlaylist()) {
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

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text shown in the title view; saved in the bundle and compared with the no_track string
     * to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Registered in onStart and unregistered in onStop; every broadcast is ignored unless the
     * service holds this playlist, so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingOurPlaylist()) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a name that is not a PlaybackState constant or is null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state)
                    {
                        // Preparing shows pause straight away, stops the blink and resets the bar
                        // and time to zero before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null && currentTimeView != null)
                            {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing goes through updateSeekBar, which sets the maximum from the
                            // new duration and restarts the one-second poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null && currentTimeView != null)
                            {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null)
                            {
                                // A paused player blinks the current time until another state
                                // stops it.
                                blinkRunner.start();
                            }
                            break;
                        case Stopped:
                        {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null && currentTimeView != null)
                            {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each one can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }  else
                if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else
                if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String currentTitle =
                        intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text arriving while the service is
                    // stopped blanks the title unless it already reads no_track.
                    if (currentTitle == null || currentTitle.length() == 0)
                    {
                        currentTitle = getString(R.string.no_track);
                    } else
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        currentTitle = "";
                    }
                    setTrackTitle(currentTitle);
                } else
                if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action))
                {
                } else
                if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
                {
                    String errorMessage =
                        intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Views are looked up lazily, because these setters may run before the controls exist or after
     * onStop cleared the cached references.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position and playback state are saved on every pause so refreshPlaylistAdapter can
        // scroll back to them.
        savePlaylistState();

        configRetained = false;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, and NO_POSITION (for example an empty list)
            // is stored as 0; nothing is saved without a layout manager.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            // These values go to the activity-private preferences, not the shared mode file, and
            // refreshPlaylistAdapter reads listIndex back.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist as ours, whether or not
     * anything is playing. Broadcasts and controls use it to ignore a service that is busy with
     * another list.
     */
    private boolean isServicePlayingOurPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Moves this playlist's cursor, then, when the adapter has an item at that index and the
     * service is known, hands the playlist to the service and sends the play action with the
     * index.
     */
    private void playTrackAt(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem =
            (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the new track title from
            // the service.
            trackTitleView = null;
            // If the binding was lost, binding again lets the connection callback refresh the
            // controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent,
                            playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist, possibly null, to the service and starts its current
                // index, or 0 when there is no playlist; pause and stop send their actions
                // whatever list the service holds.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    this.startService(intent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track; otherwise only this list's
                // cursor moves and the rows are redrawn, and nothing starts playing.
                if (isServicePlayingOurPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else
            if (id == R.id.next) {
                if (isServicePlayingOurPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else
            if (id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat)
            {
                RepeatMode curRepeatMode = getRepeatMode();
                // Each tap steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for the new mode.
                switch (curRepeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Last swatch color other than white that was applied to the control bar.
     */
    private int toolbarColor;

    /**
     * The list shown by the adapter; replaced by a loaded list from the playlist manager, or by
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    private class AudioCacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service is taken from the binder through serviceReference.get(), and its
            // cache file is switched to this activity's file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio265966_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheTask = null;
        }
    }

    /**
     * Set only by the player connection and cleared in onDestroy; it is not cleared when the
     * service disconnects, so serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;

    /**
     * serviceBound and bindingStarted together stop onStart or playTrackAt from binding twice;
     * onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the activity connects starts the time blink straight
            // away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkRunner != null)
                {
                    blinkRunner.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. When both are the same playlist the
                // activity adopts the service's instance, so cursor moves and state changes are
                // seen through one shared object, and the adapter switches to it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                 (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else
            if ("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void updateServicePlaylist(Playlist loadedPlaylist)
    {
        // Does nothing without a bound service or a loaded list; a service with no list just
        // receives the loaded one.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers have already put the loaded list in playlist, so this compares the
                // service's list with the loaded one; a different playlist returns early and the
                // service keeps its own.
                if (!servicePlaylist.matches((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // The service's cursor is kept when it still points at the item being played.
                    // If service index 3 holds X and X plays, the loaded list moves to 3; if index
                    // 3 holds something else, X is searched in the loaded list, first as an item
                    // and then by URL, and found at 5, say.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = loadedPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = loadedPlaylist.indexOf(currentItem.url);
                            }
                        } else
                        {
                            serviceIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(serviceIndex))
                    {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The service's playback state is copied so rows of the new list show what is
                // playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because afterwards the comparison would
                // use the new list.
                boolean playlistMatches = (audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences first and written into the loaded list, so the
                // stored choice wins over any mode saved in the playlist file.
                RepeatMode saveRepeatMode = getRepeatMode();
                ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio265966_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back through the manager; the expanded branch skips
                    // this, since its request asked the manager to save after expanding.
                    savePlaylistToFile();
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isServicePlayingOurPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkRunner != null)
                            {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else
            if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file the playlist is rebuilt from resources, and
                // PLAYLIST_EXPANDED arrives later.
                expandPlaylist();
            }  else
            if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatches = (audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode saveRepeatMode = getRepeatMode();
                ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio265966_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops once expansion has finished, whether or not a playlist
                // came back.
                hideRefreshAction();
            } else
            if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else
            if ("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
                    // spinner, and other statuses change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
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
     * The list reaches the manager through the static setCurrentPlaylist rather than the intent,
     * so it is set before startService.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio265966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265966_playlist.json");

        Audio265966_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds a playlist skeleton with the path, current modes and this class name, publishes it to
     * the manager, and sends the resource array ids for files, titles, descriptions and types plus
     * the file name, asking the manager to save after expanding; the refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265966_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Audio265966/playlist_748421_540217_265966";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio265966_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265966_track_files);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265966_track_titles);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265966_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265966_track_types);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265966_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    void refreshPlaylistAdapter()
    {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context, click listener and
            // context menu listener; later calls only swap the playlist so the list's layout
            // manager stays.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio265966));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Scrolls back to the row stored by savePlaylistState, or row 0 when nothing was
                // stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback from the first track starts only when the service is stopped, or is
                // paused on a different list; the flag is cleared either way.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on each start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the play intent in playTrackAt is
            // what starts it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered here and removed in onStop, so broadcasts sent while
        // the activity is stopped are missed; updateSeekBar and the connection callback bring the
        // controls up to date on return.
        if (audioReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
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
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265966.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again,
        // SAVED reloads with a 24-hour limit, and any other status leaves the list alone.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio265966_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L); /* 24 hours */
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    // Brings the cache states of the playlist's items in line with the player
    final class CacheStatusTask
        extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Returns a Boolean telling onPostExecute whether any cache entry changed; activity
            // must be set before execute, because it is dereferenced without a check.
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null)
            {
                final boolean keepInCache = CacheSettings.isDownloadCheckEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    final boolean isCurrent =
                        (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    // When the service is on another list the current item is AudioItem.empty(),
                    // so no row is treated as playing.
                    final AudioItem currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    changed = false;
                    // Each loop checks isCancelled, so cancelling in onStop ends the walk at the
                    // next item.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String url = item.url;

                        final boolean isCurrentItem =
                                item.isSameTrack(currentItem);

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A downloaded flag is cleared unless keep-in-cache is on and the file
                            // exists: keep-in-cache off clears every downloaded flag, and
                            // keep-in-cache on clears only entries whose file is gone.
                            if (cacheItem.downloaded &&
                                    !(keepInCache && activity.cachedFileExists(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry starts downloading only with auto-download on and for
                            // downloadable, non-live items; an entry marked PLAYING or STREAMING
                            // that is not the service's current track becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLive())
                                {
                                    activity.cacheService.download(item.url,
                                            false,
                                            false);
                                }
                            } else
                            if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrent || !isCurrentItem))
                            {
                                activity.cacheService.setStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; any other service state leaves it unchanged.
                        if (isCurrent && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the player service only the downloaded flags are checked.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String url = item.url;
                        if (activity.cacheService.contains(url) &&
                                activity.cacheService.getItem(url).downloaded &&
                                !(keepInCache && activity.cachedFileExists(url)))
                        {
                            activity.cacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    }
                }
            } else
            {
                if (activity.playlist != null)
                {
                    final AudioCacheService cacheService = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Audio265966 activity;
    }

    private boolean cachedFileExists(String url)
    {
        // Needs the bound cache service and a non-empty URL, then checks whether the file at the
        // service's path for that URL exists.
        return cacheService != null && url != null && url.length() > 0 &&
               new File(cacheService.getFilePath(url)).exists();
    }

    private void showRefreshAction()
    {
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner once the item exists; the flag is also saved in
        // the bundle.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else
        {
            this.startProgressWhenReady = true;
        }
    }

    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and the bundle carries it across recreation.
     */
    private boolean needRefreshAction;

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is written out before the activity leaves the screen, unless the
        // manager is saving or expanding it.
        if (playlistExpandable && !Audio265966_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }
        // Cache and binding work ends with the visible lifetime; the cached SeekBar and title view
        // are dropped and looked up again in the next onStart.
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private CacheLoadTask cacheTask;

    /**
     * True from showTrackInfo until the dialog is closed; onCreate uses it to decide whether track
     * info must be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose metadata came back empty; saved in the bundle and compared
     * in isDifferentFromLastBad.
     */
    volatile String lastBadHtml;

    private boolean bindingStarted = false;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running fetch is cancelled and the service reference dropped, so late callbacks find
        // no task or item.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265966_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id of its own layout root instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause, previous, next, shuffle and repeat get this activity as their click
        // listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean getNewTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending, or an open track info dialog, means track info has
            // to be rebuilt after recreation.
            getNewTrackInfo = (pendingTrackInfoItem != null ? true : showingTrackInfo);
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;
        // While the manager is busy the playlist is left to its broadcasts; otherwise an
        // expandable list is loaded from file and any other list is built at once from resources.
        if (!Audio265966_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio265966_track_types,
                    R.array.Audio265966_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A max age of 0 instead of 24 hours is passed when track info is being restored.
                loadPlaylistWithMaxAge((showingTrackInfo || getNewTrackInfo
                                        ? 0
                                        : 86400000L) /* 24 hours */);
            } else
            {
                final Playlist.PlaylistExpander baseExpander =
                    new Playlist.PlaylistExpander(this);
                baseExpander.path = "Audio265966/playlist_748421_540217_265966";
                final Playlist.PlaylistExpander expander =
                    baseExpander.withResources(
                        this,
                        R.array.Audio265966_track_files,
                        R.array.Audio265966_track_titles,
                        R.array.Audio265966_track_descriptions,
                        R.array.Audio265966_track_types);
                expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // A list that is not expandable is built in full here from the four resource
                // arrays, so the adapter can be filled synchronously.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else
        {
            // On a fresh start during loading the expandable flag and refresh item are recomputed;
            // on recreation the saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio265966_track_types,
                        R.array.Audio265966_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio265966_PlaylistManager.isExpanding(this))
            {
                // A running expansion shows the spinner, or defers it until the menu exists.
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // White asks applyThemeColors for the toolbar theme's colors, since no swatch has arrived
        // yet.
        applyThemeColors(Color.WHITE);
    }

    private boolean needsPlaylistRefresh;
    private int lastRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item always shows as an action with its icon when enabled and is removed from
        // the menu otherwise.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Submenu check marks follow the stored modes: SEQUENTIAL checks off and every
                // other shuffle mode checks on, and an unexpected repeat mode checks off.
                int shuffleModeMenuId = (getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                shuffleItem = shuffleSubMenu.findItem(shuffleModeMenuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuId;

                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatSubMenu.findItem(repeatModeMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so super also sees them after the mode is
            // applied.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items change the mode only when a playlist exists, otherwise they fall
            // through to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is stored first so the rebuilt list can return to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The service's title and URL are preferred, so title "Song" with a URL shown
                // gives listening_to("Song") followed by a space and the URL; without a service
                // track the playlist's current item is used, and a default name when both give
                // nothing.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        // "Listening to"
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // "Listening to"
                    message = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, defaultNameSource));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The title is followed by whichever of artist, album and year exist, in parentheses, and then
     * by the URL. Title "Song", artist "A", year "1999" and url "u" give "Song (A, 1999) u". With
     * no title the URL alone is used. A non-empty result is wrapped in listening_to; otherwise the
     * result is empty.
     */
    private String buildListeningText(AudioItem item)
    {
        String message;
        if (item != null) {
            message = item.title;
            if (message != null && message.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Missing parts are skipped without leaving a gap, so title "Song", no artist,
                // album "B" and year "1999" give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String fmt = message + " (";
                    if (hasArtist)
                    {
                        fmt = fmt + artist;
                        if (hasAlbum)
                        {
                            fmt +=  ", " + album;
                        }
                        if (hasYear)
                        {
                            fmt += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        fmt = fmt + album;
                        if (hasYear)
                        {
                            fmt += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        fmt = fmt + year;
                    }
                    message = fmt + ")";
                }
                if (item.showsUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.url;
                }
            } else
            if (item.url != null && item.url.length() > 0)
            {
                message = item.url;
            } else
            {
                message = "";
            }
        } else
        {
            message = "";
        }
        // "Listening to"
        return (message.length() > 0 ? getString(R.string.listening_to, message) : "");
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids name the action and the item id carries the position, matching
        // onContextItemSelected; track info is added for any existing item, the ringtone entry
        // also needs telephony, and the other entries follow their flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }
}
