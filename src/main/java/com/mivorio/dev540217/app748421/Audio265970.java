/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle and repeat controls and a seek bar. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio265970_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver uses to
 * swap the new playlist into the list and the service. The service reports state, position, title
 * and error changes through AudioServiceReceiver, and those are applied only while the service
 * holds this activity's playlist. A per-row context menu shares text, opens a track-info dialog
 * fed by background tasks, handles cached downloads and sets a track as ringtone, notification or
 * alarm sound once the needed permissions are granted. The binding and the three receivers are set
 * up in onStart and released in onStop, and the shuffle and repeat choices persist in shared
 * preferences.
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
 * Player screen that listens for its own view clicks in onClick, row taps in onItemClick and row
 * context menus in onCreateItemContextMenu, while the adapter reports those row events back
 * through the two PlaylistAdapter interfaces.
 */
public class Audio265970 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Builds the share text for one item. When there is a title, the non-empty album, artist and
     * year follow it in that order inside parentheses, separated by ", ". For example, title
     * "Song" with only artist "Band" gives "Song (Band)". The URL is appended after a space when
     * the item shows it. Without a title the URL alone is used; with neither, or with a null item,
     * the result is empty (non-empty text is formatted into R.string.listening_to).
     */
    private String getListeningText(AudioItem item) {
        // Holds the title first and, when the title is empty, the URL instead; whatever it ends as
        // is the text placed into R.string.listening_to.
        String url = "";
        if (item != null) {
            url = item.title;
            if (url != null && url.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The branches only decide where the separators go. With no album, title "Song",
                // artist "B" and year "Y" give "Song (B, Y)"; with only a year, "Song (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    url += " (";
                    if (hasAlbum) {
                        url += album;
                        if (hasArtist) {
                            url += ", " + artist;
                        }
                        if (hasYear) {
                            url += ", " + year;
                        }
                    } else if (hasArtist) {
                        url += artist;
                        if (hasYear) {
                            url += ", " + year;
                        }
                    } else if (hasYear) {
                        url += year;
                    }
                    url += ")";
                }

                if (item.showsUrl()) {
                    url += " " + item.url;
                }
            } else {
                // An untitled item falls back to its URL, and a null URL becomes "" so the length
                // test at the end never sees null.
                url = item.url;
                if (url == null || url.length() <= 0) {
                    url = "";
                }
            }
        }
        return (url.length() > 0) ? getString(R.string.listening_to, url) : "";
    }
    private String statusText;
    /**
     * Created in onCreate and given a PlaylistAdapter by updateList; several methods call
     * recycler.getAdapter() without checking recycler, so they depend on onCreate having run
     * first.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Passed to ShareTextHelper.getDefaultText when no text can be built from an item; it is -1 as
     * set here.
     */
    int shareSourceId = -1;
    /**
     * When true, the next updateList or service connection plays track 0 and then clears it;
     * onCreate sets it to false.
     */
    private boolean awaitingStart;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private Toast toast = null;
    /**
     * Tints for the player controls. applyColors replaces both, and the shuffle and repeat
     * indicators choose between them according to the current mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created together with the activity on the main thread, so runnables posted here from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean canWriteSettings() {
        // Before Android M no separate grant is needed to write system settings, so only M and
        // later ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to let the app write system settings before a sound can be applied. The type
     * and row are stored first because the answer comes back later: OK opens the system
     * write-settings screen with request code 50, and onActivityResult then resumes with
     * ensureWritePermission using the stored pair. Cancel, or dismissing the dialog, resets both
     * to -1.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog gives both buttons this same listener, so which is the only
                // way to tell OK from Cancel.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly
                        // instead of the general list.
                        i1.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
                        startActivityForResult(i1, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Second permission step, reached once writing system settings is allowed. If external storage
     * writes are not granted it requests them, using the private TYPE_ value as the request code,
     * and returns; onRequestPermissionsResult finishes the job with the stored pendingIndex. If
     * they are already granted it translates the TYPE_ value to the matching RingtoneManager
     * constant, applies the sound at once and clears the pending pair.
     */
    private void ensureWritePermission(int type, int index) {
        // Stored before any check because the permission answer arrives in a separate callback
        // that has no other way to learn which track was chosen.
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after the user has refused once, so an explanation dialog
            // comes first and only its OK button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio265970.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        switch (type) {
            case TYPE_RINGTONE:
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case TYPE_NOTIFICATION:
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case TYPE_ALARM:
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only on the immediate path; the deferred paths clear the pair in
        // onRequestPermissionsResult or in the dialog callbacks.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * OK and Cancel both report to listener, while a cancel of the dialog itself, for example with
     * the back key, goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Keeps a single Toast and swaps its text, so a quick series of shuffle or repeat changes
     * replaces the visible message instead of queuing several toasts. Null or empty messages show
     * nothing.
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
     * Tints the player controls. A color of -1 means take the primary colour of the toolbar theme,
     * and activeColor stays as it was if that theme attribute is absent; any other value is used
     * directly. inactiveColor starts equal to activeColor and becomes the theme's secondary colour
     * derived from it when the toolbar theme exists. Play, pause, prev, next, the title and both
     * time labels get activeColor; the shuffle and repeat indicators get inactiveColor until their
     * update methods retint them by mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context contextThemeWrapper = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                activeColor = ThemeUtils.getPrimaryColor(contextThemeWrapper);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context contextThemeWrapper = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getSecondaryColor(contextThemeWrapper, activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Private codes used as context-menu group ids, permission request codes and pendingType
     * values. They are not RingtoneManager constants: ensureWritePermission and
     * onRequestPermissionsResult translate each into RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM before calling setSystemSound, and the two sets cannot be
     * swapped.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;

    /**
     * Name of a RingtoneManager type for the error toasts in setSystemSound. Any other value,
     * including a private TYPE_ constant that differs from its RingtoneManager counterpart, throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String str;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return str;
    }

    /**
     * Reports whether the device has a phone radio; a missing TelephonyManager counts as a phone,
     * and only PHONE_TYPE_NONE gives false. The result hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * position is a valid index, that the item is not a live stream and, for ringtones only, that
     * the device is a phone; each failed check shows its own long toast. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type as extras, and its answer comes back through SetRingtoneReceiver.
     */
    private void setSystemSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // Stays null for an out-of-range position, which then leads to the
                // could-not-get-item toast.
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i4 = new Intent(this, SetRingtoneService.class);
                        i4.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i4.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i4.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i4);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it still survives
     * recreation. The view is looked up lazily because onStop and playTrack set titleView to null
     * to force a fresh lookup.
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
     * The time labels are cached the same way as the title, but onStop does not clear these two
     * caches.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * True when the playlist goes through the manager service (load or expand) instead of being
     * built straight from resources; it decides whether onRestart refreshes and onStop saves, and
     * is kept across recreation.
     */
    private boolean playlistExpandable;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by every instance of this activity; isParentReachable asks it with the fixed key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A row tap plays that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back as the playlist index. Nothing is added for an invalid
     * position, and the ringtone entry also needs isPhone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                String s5 = getString(R.string.audio_context_menu_track_info);
                menu.add(6, position, ContextMenu.NONE, s5);
            } else {
                // A null item gets a generic header and no info entry, but the optional sound and
                // share entries are still added below.
                String s5 = getString(R.string.audio_context_menu_title);
                menu.setHeaderTitle(s5);
            }
            if (showRingtoneOption && isPhone()) {
                menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareInContextMenu) {
                menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id and treats the item id as the playlist position; an id of -1 and
     * unknown groups go to the superclass. Each handled group returns true even when a guard stops
     * it from acting, so the event is consumed either way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 4:
                    if (showShareInContextMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = getListeningText(audioItem);
                                // An item that yields no text, such as one with neither title nor
                                // URL, is shared with the default text for shareSourceId instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, shareSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 1:
                    // Settings writes are checked first. Without them the settings screen path
                    // resumes later through onActivityResult; with them the flow moves straight on
                    // to the storage check in ensureWritePermission.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            ensureWritePermission(TYPE_RINGTONE, position);
                        } else {
                            requestSettingsPermission(TYPE_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            ensureWritePermission(TYPE_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(TYPE_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            ensureWritePermission(TYPE_ALARM, position);
                        } else {
                            requestSettingsPermission(TYPE_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The dialog flow reads infoItem: showDialog runs onPrepareDialog,
                            // which starts the info task that suits this item.
                            infoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound the call is direct; otherwise the DOWNLOAD action starts
                        // AudioCacheService with the URL and an AUTOPLAY extra of true, the same
                        // flag passed as the third argument to download here.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent i3 = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i3.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                i3.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
                                startService(i3);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Same as group 11, except that the autoplay flag is false in both paths.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent i4 = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i4.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                i4.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                                startService(i4);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; this group has no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pause acts only when the service holds this same playlist and the position
                    // is valid, so a menu on this screen never pauses a different playlist.
                    // Autoplay is turned off before the pause action is sent.
                    if (audioService != null && playlist != null) {
                        boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position);
                        if (match) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i8 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i8);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop follows the same guard as pause: same playlist in the service and a
                    // valid position.
                    if (audioService != null && playlist != null) {
                        boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position);
                        if (match) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i8 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i8);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    // Rewind: when the service holds this playlist it seeks to 0, and when the
                    // cache service is bound the stored position for the track's URL is set to 0.
                    // match is reused to mean that either happened, and only then is the list
                    // redrawn so the rows show the reset.
                    if (audioService != null && playlist != null) {
                        boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position);
                        if (match) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                        }
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(position), 0);
                            match = true;
                        }
                        if (match) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // Removes the cached copy, directly when the cache service is bound and
                    // otherwise through the DELETE action on AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent i6 = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i6.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", audioItem.url);
                                startService(i6);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Starts playback of one row. The playlist cursor moves first, and the service is then handed
     * this same playlist object and a play intent carrying the index in EXTRA_TRACK_INDEX. Without
     * a service reference only the cursor moves. titleView is cleared so updateSeekBar takes the
     * new title from the service; if the service is not bound yet, binding is requested and
     * onServiceConnected runs updateSeekBar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i6 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i6.putExtra(AudioServiceReceiver.EXTRA_TRACK_INDEX, position);
            startService(i6);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i6, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Lower-cases a fixed word and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refresh menu item, set in onCreateOptionsMenu when the refresh action is kept and null
     * otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is available, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh item's action view at once, or defers the request until the options menu
     * is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred start, so a later menu creation does not bring the animation back.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ids of the managed dialogs. showDialog builds each once through onCreateDialog and runs
     * onPrepareDialog on every show; removeDialog discards it so the next show builds it again.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Track-info state: showingTrackInfo marks the info dialog as open, the info strings are its
     * content, infoItem is the track being looked up, infoTask the running lookup and infoScrollY
     * the description's scroll offset. All of these except infoTask are saved across recreation.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem infoItem;
    TrackInfoTask infoTask;
    int infoScrollY;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View infoView;

    /**
     * Completion path of the info lookups: clears the task and item, then on the UI thread removes
     * the progress dialog, builds the dialog text and shows DIALOG_TRACK_INFO. A null result or
     * the TrackInfo2.empty() instance gives just the playlist title; otherwise the song title from
     * the metadata follows after a blank line, and the stream block lists online status, current
     * and unique listeners, peak, maximum and bitrate on five lines.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        // Cleared before posting so a state save no longer stores a running lookup and a new
        // request can begin.
        infoTask = null;
        infoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String crlf = System.getProperty("line.separator");
                    if (info == null || info == TrackInfo2.empty()) {
                        infoTitle = track.title;
                        infoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = track.title + crlf + crlf + info.getSongTitle();
                        } else {
                            infoTitle = track.title;
                        }

                        String status = info.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        infoShoutcast = status + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // This path never fills artist, album or year, so those sections stay hidden
                    // in the dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = track.description;
                    // Each newly shown dialog opens at the top of the description.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A URL whose lookup came back empty is remembered in lastBadHtml; isNewTrack
                    // then returns false for it, so the next request for a live stream at that URL
                    // skips the network and shows empty info at once.
                    if (isNewTrack(track.url) && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = track.url;
                    }
                }
            });
        }
    }

    /**
     * Ringtone type (a private TYPE_ constant) and row of a request still waiting for a permission
     * answer; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Builds the two managed dialogs; other ids go to the superclass. Closing the info dialog with
     * OK or by cancelling clears showingTrackInfo, so it is no longer treated as open when state
     * is saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel already dismisses the progress dialog; with a task running,
                        // the task is also cancelled and the dialog removed so the next request
                        // builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the progress dialog this starts the lookup for infoItem: a non-live asset is read
     * through an AssetFileDescriptor by AssetTrackInfoTask, any other non-live item goes to
     * RemoteTrackInfoTask by URL, and a live stream goes to MetadataTask unless lastBadHtml
     * already marks its URL. For the info dialog it fills infoView from the info fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = infoItem;
                if (audioItem != null) {
                    boolean isLive = audioItem.source.isLive();
                    if (!isLive) {
                        infoItem = audioItem;
                        TaskCallback<AudioItem> callback = new Audio265970_TrackInfoDialogCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            infoTask = task;
                            try {
                                String uriString = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "music" and URL "a.mp3" open "music/a.mp3"; a null or
                                // empty folder uses the URL as the asset path.
                                if (folder != null && !"".equals(folder)) {
                                    uriString = folder + "/" + uriString;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uriString);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio265970.this,
                                                    getString(R.string.error_getting_file_info, audioItem.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    } else {
                        if (isNewTrack(audioItem.url)) {
                            infoItem = audioItem;
                            TaskCallback<TrackInfo2> callback = new TaskCallback<TrackInfo2>() {
                                public void onTaskComplete(TrackInfo2 metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            // A stream already known to return nothing skips the network and shows
                            // the dialog with no metadata.
                            TrackInfo2 info = TrackInfo2.empty();
                            showTrackInfo(audioItem, info);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(Audio265970.this,
                                    getString(R.string.error_no_track_selected),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case DIALOG_TRACK_INFO:
                // Skipped when the info dialog is not marked open or its view is missing, leaving
                // whatever the view held before.
                if (!showingTrackInfo || infoView == null) {
                    break;
                }

                TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows R.string.track_has_no_title instead.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section below follows one rule: heading, divider line and text are VISIBLE
                // only when the field is non-empty and GONE otherwise, so empty sections take no
                // space in the dialog.
                View view = infoView.findViewById(R.id.artist_heading);
                View cur = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.album_heading);
                cur = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.year_heading);
                cur = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.shoutcast_heading);
                cur = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.description_heading);
                cur = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after layout,
                        // when the new description's height is known.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cur != null) {
                        cur.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * URL of the last track whose info lookup came back empty; saved across recreation under
     * KEY_LAST_BAD_HTML.
     */
    volatile String lastBadHtml;
    static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Menu switches. As set here the three sound entries are off and both share entries on;
     * onContextItemSelected checks the sound and share flags again when an entry is chosen.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareInOptionsMenu = true;
    private boolean showShareInContextMenu = true;

    /**
     * False for null and for the URL held in lastBadHtml, true for any other URL.
     */
    private boolean isNewTrack(String trackUrl) {
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }

    /**
     * Whether the options menu keeps the refresh item; set to true when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When coming back from a stop, an expandable playlist is refreshed according to the manager's
     * saved status: EXPANDED starts a new expansion and SAVED a load with a maximum age of one day
     * (24 × 60 × 60 × 1000 = 86,400,000 ms); any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio265970_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265970_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Builds the player screen, restores saved state, then gets the playlist one of three ways. If
     * the manager is idle and the tracks are expandable, a load is requested and the result
     * arrives later through PlaylistManagerReceiver; if idle and not expandable, the playlist is
     * built at once from the resource arrays and shown; if the manager is busy, only the flags are
     * set and, while it is expanding, the refresh animation starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265970_activity_title);

        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep the id declared in its own layout file.
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();
            if (inflated == null) {
                musicControlStub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // needInfoTask becomes true when a lookup was running or the info dialog was open before
        // recreation.
        boolean needInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            infoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            needInfoTask = infoItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Only a saved non-null title is pushed to the view; otherwise the layout's own text
            // stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        awaitingStart = false;

        if (!Audio265970_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio265970_track_types,
                    R.array.Audio265970_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // With a lookup or an open info dialog to restore, the load is asked for with a
                // maximum age of 0 instead of one day.
                if (showingTrackInfo || needInfoTask) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio265970/playlist_748421_540217_265970";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio265970_track_files,
                        R.array.Audio265970_track_titles,
                        R.array.Audio265970_track_descriptions,
                        R.array.Audio265970_track_types);
                resourceExpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                // Shown immediately; no manager broadcast follows on this path.
                updateList();
            }
        } else {
            // After recreation the restored flags are kept; only a first start works them out
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio265970_track_types,
                        R.array.Audio265970_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio265970_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's primary colour until onToolbarSwatchReady supplies a
        // colour.
        applyColors(-1);
    }

    /**
     * Registered in onStart and unregistered in onStop, so manager broadcasts are only seen while
     * the screen is started.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the manager service's broadcasts. LOADED adopts the manager's current playlist,
     * reapplies the stored shuffle and repeat modes, hands it to the service, refreshes the list
     * and indicators and saves it; NOT_LOADED falls back to a full expansion; EXPANDED does the
     * same adoption without saving and ends the refresh animation; an ERROR carrying
     * ERROR_EXPANDING also ends the animation, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED.equals(action)) {
                // True when a service is bound and either holds no playlist or holds one matching
                // the old playlist; false with no service or one on a different playlist. When
                // true, the service is pointed at the new playlist object below.
                boolean wasPlaying = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes come from preferences rather than from the loaded playlist, so the user's
                // latest choice is applied to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio265970_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistState();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist starts the time label blinking, as
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if (PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean wasPlaying = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio265970_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED.equals(action)
                    && PlaylistManagerReceiver.ACTION_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(PlaylistManagerReceiver.EXTRA_STATUS);
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Action and extra names shared with Audio265970_PlaylistManager; the intents in
         * loadPlaylist, expandPlaylist and savePlaylistState and the filter in onStart must use
         * these same strings.
         */
        private static final String ACTION_EXPAND = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.action.EXPAND";
        private static final String ACTION_LOAD = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.action.LOAD";
        private static final String ACTION_SAVE = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.action.SAVE";
        private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String ACTION_ERROR = "com.mivorio.dev540217.app748421.Audio265970.PlaylistManager.broadcast.ERROR";
        private static final String EXTRA_MAX_AGE = "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
        private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        private static final String EXTRA_STATUS = "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When servicePlaylist.matches reports the current playlist, the index search is
                // skipped and only the playback state is copied before handing over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service holding some other playlist keeps it; the new one is not attached
                    // at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only while its item is the service's
                    // current item; otherwise that current item is searched in the new list, first
                    // as an item and then by URL, and -1 means it was not found.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor where it
                    // was.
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
     * Asks the manager service to load the saved playlist file with maxAge in milliseconds; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent(PlaylistManagerReceiver.ACTION_LOAD, null,
                this, Audio265970_PlaylistManager.class);
        load.putExtra(PlaylistManagerReceiver.EXTRA_FILENAME, "Audio265970_playlist.json");
        load.putExtra(PlaylistManagerReceiver.EXTRA_MAX_AGE, maxAge);
        startService(load);
    }

    /**
     * Rebuilds the playlist through the manager service. The manager's current playlist is first
     * set to one built with the same path, modes and class name but without resources, and the
     * intent then carries the four resource array ids, the file name and a request to save when
     * done. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
     * animation runs until then.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent(PlaylistManagerReceiver.ACTION_EXPAND, null,
                getApplicationContext(), Audio265970_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio265970/playlist_748421_540217_265970";
        expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio265970_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra(PlaylistManagerReceiver.EXTRA_FILES_RES_ID, R.array.Audio265970_track_files);
        refreshIntent.putExtra(PlaylistManagerReceiver.EXTRA_TITLES_RES_ID, R.array.Audio265970_track_titles);
        refreshIntent.putExtra(PlaylistManagerReceiver.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio265970_track_descriptions);
        refreshIntent.putExtra(PlaylistManagerReceiver.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio265970_track_types);
        refreshIntent.putExtra(PlaylistManagerReceiver.EXTRA_FILENAME, "Audio265970_playlist.json");
        refreshIntent.putExtra(PlaylistManagerReceiver.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist rather than the intent, so it is
     * stored before the service is started; only the file name travels as an extra.
     */
    private void savePlaylistState() {
        Intent save = new Intent(PlaylistManagerReceiver.ACTION_SAVE, null,
                this, Audio265970_PlaylistManager.class);
        save.putExtra(PlaylistManagerReceiver.EXTRA_FILENAME, "Audio265970_playlist.json");
        Audio265970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /** The track info dialog opens at its top. */
    void resetTrackInfo() {
        infoScrollY = 0;
    }

    /**
     * Shows the current playlist: creates the adapter the first time and swaps the playlist into
     * it on later calls, then restores the scroll position saved by savePosition.
     */
    void updateList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio265970);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity, unlike the PREFS_NAME file that holds
            // the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 only when the service is stopped, or paused on a
            // different playlist; the flag is cleared either way.
            if (awaitingStart && playlist != null && audioService != null) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAs)) {
                    playTrack(0);
                }
                awaitingStart = false;
            }
        }
    }

    /**
     * Named preferences file holding shuffle mode (under PLAYLIST_MODE) and repeat mode; list
     * position and player state go to the activity's own preferences instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app748421.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private int lastRotation = -1;

    /**
     * Reads the stored repeat mode, OFF when nothing is stored; valueOf throws on a stored name
     * that is not a RepeatMode constant. The playlist, service and OFF fallbacks run only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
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
     * Same scheme for shuffle, defaulting to SEQUENTIAL under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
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
     * Stores the first fully visible row as listIndex, plus the playlist's playback state name and
     * current index. commit writes synchronously, so the values are stored before the method
     * returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, the
            // same value as View.NO_ID, and that is stored as 0.
            if (position == View.NO_ID) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved every time the screen leaves the foreground, and updateList
        // restores it.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission.
     * Its result code is ignored and the grant is read again with canWriteSettings; if granted and
     * a request is pending, the flow continues to the storage check, otherwise the pending pair is
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    ensureWritePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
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
     * Request codes are the TYPE_ values sent by ensureWritePermission. A granted first result
     * applies the sound for pendingIndex with the matching RingtoneManager type; a denial, or the
     * empty result array Android delivers when a request is interrupted, does nothing. Other codes
     * go to the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
     * Saves the info dialog's content and flags plus the title so onCreate can restore them. The
     * description scroll offset is read live from the open dialog's ScrollView; when the dialog is
     * closed no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup still in progress leaves infoItem set, since showTrackInfo clears it once
        // the result arrives.
        if (infoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, infoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Blinking of the current time while paused: each run of the controller's runnable flips the
     * label between visible and invisible. The Preparing, Stopped and Playing states stop it and
     * force the label visible again.
     */
    private boolean blinkOn = false;
    private BlinkController blinkController = new BlinkController(new Runnable() {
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
     * Mirrors the service's broadcasts into the UI, but only while the service holds this
     * activity's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if (AudioServiceReceiver.ACTION_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(AudioServiceReceiver.EXTRA_STATE);
                    intent.getIntExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, 0);

                    // The extra must hold a PlaybackState name; valueOf throws
                    // NullPointerException on null and IllegalArgumentException on an unknown
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {

                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // A new track starts from zero until position broadcasts or the
                            // progress updater take over.
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the rows can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (AudioServiceReceiver.ACTION_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(AudioServiceReceiver.EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    }
                } else if (AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(AudioServiceReceiver.EXTRA_NOW_PLAYING_TEXT);
                    // Empty text shows the no-track message. While the service is stopped, any
                    // other text becomes a blank title, except when the title currently shows the
                    // no-track message.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!AudioServiceReceiver.ACTION_TRACK_CHANGED.equals(action)
                        && AudioServiceReceiver.ACTION_ERROR.equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra(AudioServiceReceiver.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

        private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED";
        private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED";
        private static final String ACTION_STATE_CHANGED = "com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED";
        private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED";
        private static final String ACTION_ERROR = "com.mivorio.dev540217.app748421.broadcast.ERROR";
        private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev540217.app748421.extra.TRACK_INDEX";
        private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev540217.app748421.extra.SEEK_POSITION";
        private static final String EXTRA_STATE = "com.mivorio.dev540217.app748421.extra.STATE";
        private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE";
        private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT";
        private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev540217.app748421.extra.PLAYER_TYPE";
    }

    private AudioServiceReceiver serviceReceiver;
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound only in
     * onServiceConnected; onStart and playTrack check them to avoid binding twice while a
     * connection is pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Takes the service from the binder, updates the seek bar and starts blinking if the service
     * is paused, then reconciles playlists and redraws the shuffle and repeat indicators from
     * preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // A service with no playlist, or an empty one, is given this one; a service already on
            // the same playlist has its object adopted here and in the adapter, so both sides
            // share one instance; a service on another playlist is left alone. A pending start
            // then plays track 0.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                if (awaitingStart) {
                    playTrack(0);
                    awaitingStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshes the seek bar and current time and reposts itself every 1000 ms while the service
     * is playing, so the chain ends on its own after pause or stop, or once audioService is null.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTime(positionText);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up again and enables it only while the service holds this playlist. With
     * a track loaded it sets the maximum to the duration, shows position and duration as text
     * (0:00 for -1), fills a missing title from the service and starts the progress updater while
     * playing. The play and pause buttons then follow the service's playing state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Position and duration share one unit, since both feed the same bar and the
                    // same TimeFormatter.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTime(durationText);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on the active playlist; the time text follows the
                // drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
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
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Receives SetRingtoneService's result broadcasts between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither outcome is reported to the user.
            if (!SetRingtoneReceiver.ACTION_RINGTONE_SET.equals(action)) {
                SetRingtoneReceiver.ACTION_ERROR.equals(action);
            }
        }

        private static final String ACTION_RINGTONE_SET = "com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET";
        private static final String ACTION_ERROR = "com.mivorio.dev540217.app748421.SetRingtoneService.ERROR";
    }

    /**
     * Binds to AudioService with its START action unless already bound or pending, and registers
     * the three receivers, each at most once thanks to the null checks; onStop undoes all of this.
     * updateSeekBar then shows whatever the service already reports, when it is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and toasts message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = shuffleMode;
                // The service's playlist is reshuffled only when there is no local playlist or it
                // does not hold the same tracks as the local one, which was shuffled just above.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameTracks(playlist))) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the button with activeColor and keeps its current image; SEQUENTIAL and
     * any other mode reset the shuffle image and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and this playlist, redraws the indicator, stores it under
     * REPEAT_MODE and toasts message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one image in activeColor, ALL_TRACKS the plain repeat image in
     * activeColor, and OFF or any other mode the plain image in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio265970.this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handles the transport and mode buttons wired up in onCreate; clicks on other views do
     * nothing.
     */
    @Override
    public void onClick(View other) {
        if (other != null) {
            switch (other.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                                .getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        startIntent.putExtra(AudioServiceReceiver.EXTRA_TRACK_INDEX, index);
                        startIntent.putExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, 0);
                        startService(startIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService
                                .getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                                .getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // With the service on this playlist the service itself moves; otherwise only
                    // the local cursor steps back and the list is redrawn, so the next Play starts
                    // from there.
                    if (isCurrentPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService
                                .getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same split as prev: the service advances when it holds this playlist,
                    // otherwise the local cursor advances.
                    if (isCurrentPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService
                                .getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                    // toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * File name passed to switchCache when the cache service connects.
     */
    private static final String CACHE_FILE_NAME = "Audio265970_cache.dat";
    private AudioCacheService cacheService;
    private boolean cacheBound;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache changes need no update here.
        }
    }

    /**
     * Keeps the cache service while connected and points it at CACHE_FILE_NAME; the download,
     * cancel, rewind and delete menu actions use it directly while it is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Pause is shown and play hidden only when playing is true and the service holds this
     * playlist; in every other case play is shown.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isCurrent = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Receives the colours chosen for the toolbar, where -1 means none. A real color paints the
     * controls background, and bg goes to applyColors, which treats -1 as the theme's primary
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bg) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(bg);
    }

    private int toolbarColor;

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views so they are looked up
     * again after a restart. stopRefreshAnimation also clears any deferred start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio265970_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private CacheLoadTask cacheLoadTask;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background pass that brings cache records in line with the files on storage and the player
     * state. owner must be set before execute, because both callbacks dereference it. It acts only
     * with a playlist and a bound cache service and returns true when any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio265970 owner;

        @Override
        protected void onPostExecute(Object value) {
            Boolean b = (Boolean) value;
            if (!isCancelled() && b && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean downloadStatusChanged;
            if (owner.playlist != null && owner.cacheService != null) {
                // downloadExists below is true only when this setting is on and the cached file
                // exists; in every other case a record marked downloaded is reset to not
                // downloaded.
                boolean deleteUnused = CacheSettings.isDownloadCheckEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean sameAsAudioServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // With the service on another playlist, current is AudioItem.empty(), and
                    // sameTrack is checked against it.
                    AudioItem current = sameAsAudioServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    downloadStatusChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameTrack = item.isSameTrack(current);
                            if (owner.cacheService.contains(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean downloadExists = deleteUnused && owner.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(url)).exists();
                                    if (!downloadExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        downloadStatusChanged = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started without autoplay. Records still marked
                                // PLAYING or STREAMING that are not the service's current track on
                                // this playlist are set to STOPPED.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!sameAsAudioServicePlaylist || !sameTrack)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    downloadStatusChanged = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if (sameAsAudioServicePlaylist && sameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        downloadStatusChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        downloadStatusChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    downloadStatusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded-file check runs.
                    int count = owner.playlist.size();
                    downloadStatusChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.cacheService.contains(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean downloadExists = deleteUnused && owner.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(url)).exists();
                                    if (!downloadExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        downloadStatusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService2 = owner.cacheService;
                }
                downloadStatusChanged = false;
            }
            return new Boolean(downloadStatusChanged);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Cancels a running info lookup and drops the item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
    }

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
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
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item as an always-shown action with its icon, or removes it. The refresh
     * item stays only when needRefreshAction is set, and keeping its reference lets a deferred
     * refresh animation start right away.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareInOptionsMenu) {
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
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled stays false for the shuffle entries, and for the repeat entries when there is no
     * playlist, so those selections also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            // Shows the no-current-track message in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, and
                // updateList restores it afterwards.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service: its track title unless that is the no-track
                // text, followed by the item's URL when the item shows it. Without a loaded track,
                // the playlist's current item goes through getListeningText; if all of that is
                // empty the default text for shareSourceId is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.url;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = getListeningText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ShareTextHelper.getDefaultText(this, shareSourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
}
