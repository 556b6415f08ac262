/*
 * Runs a music player screen that builds or loads a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, next and previous intents while mirroring
 * its state in a seek bar, time labels and play/pause buttons. Loading, expanding and saving the
 * playlist are handed to Audio265969_PlaylistManager through startService. The results come back
 * as broadcasts to PlaylistManagerReceiver, which adopts the new playlist and reconciles it with
 * the service through syncServicePlaylist. The player connection and the three receivers are set
 * up in onStart and torn down in onStop. Shuffle and repeat modes persist in a shared preferences
 * file that every toggle rereads. Setting a track as ringtone, notification or alarm sound runs
 * through a write-settings step and then a storage-permission step, with the request parked in
 * pendingRequest and pendingType, while per-track info is fetched in the background behind a
 * progress dialog (id 3) and shown in an info dialog (id 2).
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
 * Acts as its own click, item-click and context-menu listener, so the control buttons and the
 * PlaylistAdapter created in setupList report taps and long-presses straight back to methods of
 * this object.
 */
public class Audio265969 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Static, so one checker is shared by all instances of this screen; isParentReachable passes
	 * it this activity together with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * The playlist shown in the list. onCreate builds it directly or the manager broadcasts
	 * replace it, and onServiceConnected may swap in the service's own instance so that both sides
	 * share one current index and playback state.
	 */
	private Playlist playlist;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

    private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTime;
	private TextView totalTime;

    /**
     * serviceBound turns true once playerConnection connects. bindPending marks a bindService call
     * that was issued but not yet unbound, so onStart does not bind twice and onStop still unbinds
     * when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Assigned from the binder in onServiceConnected and set to null in onDestroy, so it can still
     * hold a value between onStop's unbind and destruction; callers test it for null before use.
     */
    private AudioService service;
    private AudioServiceReceiver audioReceiver;

    /**
     * Filled in by cacheConnection; download, cancel, delete and rewind actions call it directly
     * when present and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * cacheBinding is dropped when the cache service disconnects; cacheTask is cancelled and
     * dropped in onStop so a sync pass does not outlive the visible screen.
     */
    private CacheLoadTask cacheBinding;
    private CacheSyncTask cacheTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Consumed by onServiceConnected and setupList, whichever sees both playlist and service
     * first; it plays track 0 and then clears the flag so the start happens once.
     */
    private boolean autoPlayPending;
    /**
     * These flags gate both the context menu entries and the matching onContextItemSelected
     * branches. With the values set here the ringtone, notification and alarm entries are left out
     * while the share entry is offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * True when the playlist is expanded and stored by the manager service rather than built from
     * resource arrays; it decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change, and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Default tints until applyTheme computes real ones from the toolbar theme or the swatch text
     * color; the indicator methods read these fields each time they redraw.
     */
    private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Last text put in the title view, kept so it can be saved in instance state and compared with
	 * the no_track string when playback stops.
	 */
	private String statusText;
	private int swatchColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(com.mivorio.dev540217.app748421.R.array.activity_000_classes); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(com.mivorio.dev540217.app748421.R.string.Audio265969_activity_title); }

    /**
     * Yields the string "audio_event" by lower-casing the type name.
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Maps the RingtoneManager type constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
	 * TYPE_ALARM (4) to display names used in error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch(type) {
            case 1: typeName = getString(com.mivorio.dev540217.app748421.R.string.ringtone); break;
            case 2: typeName = getString(com.mivorio.dev540217.app748421.R.string.notification_sound); break;
            case 4: typeName = getString(com.mivorio.dev540217.app748421.R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}
    
    /**
     * Builds the share text for one item: the title plus any artist, album and year in
     * parentheses, then the URL when the item shows it. For example, title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)" before wrapping; a null item gives "".
     */
    private String describeTrack(AudioItem item) {
	    String trackDesc = "";
	    if (item != null) {
	        if (item.title != null && item.title.length() > 0) {
	            trackDesc = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Metadata goes into one parenthesis, comma separated, in the order artist, album,
                // year, with empty parts skipped; an empty artist, album "B" and year "1999" yield
                // " (B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    trackDesc += " (";
                    if (haveArtist) {
                        trackDesc += artist;
                        if (haveAlbum) {
                            trackDesc += ", " + album;
                        }
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackDesc += album;
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
		        }
                // The URL is appended after a space when the item is marked to show it, so a
                // streamed track can be shared with its address.
                if (item.showsUrl()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                trackDesc = item.url;
            }
        }

	    // The description goes through listening_to only when it is not empty.
	    if (trackDesc.length() > 0) {
	        trackDesc = getString(com.mivorio.dev540217.app748421.R.string.listening_to, trackDesc);
	    }

	    return trackDesc;
    }
    
    /**
     * -1 in both means nothing is pending. pendingRequest holds 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingType holds the playlist position of the chosen track,
     * carried across the permission dialogs and the settings screen.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;

    /**
     * Second step of the ringtone chain. When storage write is already granted it calls
     * setRingtone at once and clears the parked request; otherwise it asks the system, with
     * request as the permission request code so onRequestPermissionsResult can map the answer back
     * to a ringtone type.
     */
    private void requestStoragePermission(int request, final int type) {
	    pendingRequest = request;
	    pendingType = type;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises explaining the need first, a confirm dialog comes before the
			// request; declining or cancelling it clears the parked request so a later result
			// cannot act on stale values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(com.mivorio.dev540217.app748421.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								switch(item) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio265969.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequest);
										break;
									default:
										pendingRequest = -1;
										pendingType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingType = -1;
							}
						});
			} else {
				// No explanation needed, so the system dialog appears directly; the answer arrives
				// in onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
		} else {
            // Request 1, 2 and 3 map to ringtone, notification and alarm; the same mapping appears
            // in onRequestPermissionsResult, so the two must change together.
            switch(request) {
                case 1: setRingtone(type, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(type, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(type, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, passing how old the saved copy may
     * be. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.action.LOAD", null, this, Audio265969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265969_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettings. If the user granted
		// the permission there, the chain continues to the storage step with the parked request;
		// otherwise the parked values are discarded.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingType != -1) {
					requestStoragePermission(pendingRequest, pendingType);
				}
			} else {
				pendingRequest = -1;
				pendingType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermission; a grant applies the matching sound type
		// to the parked track position, and a denial or empty result simply falls through to the
		// cleanup below.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Cleared after any result, granted or not, so each permission answer is used at most
        // once.
        pendingRequest = -1;
        pendingType = -1;
    }
    
	/**
	 * Before Android M there is no runtime write-settings permission, so the check passes
	 * automatically there.
	 */
	private boolean canWriteSettings() {
	    boolean canWrite;
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
	    } else {
	        canWrite = true;
	    }

	    return canWrite;
	}

	/**
	 * First step of the ringtone chain on devices that need the write-settings permission. It
	 * parks the request, and on OK opens the system page for this package with request code 50,
	 * which onActivityResult picks up on return.
	 */
	private void requestWriteSettings(int request, final int type) {
		pendingRequest = request;
		pendingType = type;
		
		showConfirmDialog(getString(com.mivorio.dev540217.app748421.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					Uri pkgUri = Uri.parse("package:com.mivorio.dev540217.app748421");
					intent.setData(pkgUri);
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequest = -1;
					pendingType = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingType = -1;
			}
		});
	}

	/**
	 * True when the device reports a phone radio; a missing TelephonyManager is also counted as
	 * having telephony, so only a reported PHONE_TYPE_NONE blocks ringtone setting.
	 */
	private boolean hasTelephony() {
		TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
    
	/**
	 * Applies a track as a system sound by handing it to SetRingtoneService. The checks run in
	 * order: external storage mounted, a playlist present, a valid item at the position, not a
	 * live stream, and for ringtones a phone radio; each failure shows its own toast instead of
	 * starting the service.
	 */
	private void setRingtone(int position, int type) {
	    String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// An out-of-range position becomes a null item, which takes the
				// could-not-get-selected-item branch instead of throwing.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(com.mivorio.dev540217.app748421.R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, com.mivorio.dev540217.app748421.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					
				} else {
					Toast.makeText(this, com.mivorio.dev540217.app748421.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev540217.app748421.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.mivorio.dev540217.app748421.R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is looked up lazily on first use; while the layout lacks it the text is silently
	 * dropped.
	 */
	private void setCurrentTime(String text) {
	    if (currentTime == null) {
			currentTime = (TextView)findViewById(com.mivorio.dev540217.app748421.R.id.time_current);
	    }
	    if (currentTime != null) {
			currentTime.setText(text);
	    }
    }

    private void setTotalTime(String text) {
	    if (totalTime == null) {
			totalTime = (TextView) findViewById(com.mivorio.dev540217.app748421.R.id.time_total);
	    }
	    if (totalTime != null) {
			totalTime.setText(text);
	    }
    }

    @Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only when the service's playlist is the same playlist as this screen's, checked with
	 * isSamePlaylist. Most UI updates from the service are gated on this so another screen's
	 * playback does not drive these controls.
	 */
	private boolean isPlayingCurrent() {
		boolean playingCurrent = false;

		if (service != null && playlist != null) {
			playingCurrent = playlist.isSamePlaylist(service.getPlaylist());
		}

		return playingCurrent;
	}

    /**
     * Flipped on each blink run; its value decides whether the next run shows or hides the elapsed
     * time label.
     */
    private boolean blinkVisible = false;

    // Toggles the elapsed time label on and off while blinking
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTime != null) {
                if (blinkVisible) {
                    currentTime.setVisibility(View.VISIBLE);
                } else {
                    currentTime.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The label is forced visible as blinking stops, so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        // Does nothing until currentTime has been looked up, since the label reference is filled
        // lazily by setCurrentTime.
        if (blinkController != null && currentTime != null) {
            blinkController.stop();
            currentTime.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Moves the bar and the elapsed label back to zero; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.mivorio.dev540217.app748421.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar with the service. When the service plays this playlist the bar is
     * enabled, sized to the track duration and set to the current position, and a one-second
     * refresh is scheduled while playing; otherwise the bar is disabled so the user cannot seek
     * another screen's playback.
     */
    private void updateSeekBar() {
		// Looked up again each time because onStop nulls the field and the view may have been
		// recreated.
		this.seekBar = (SeekBar)findViewById(com.mivorio.dev540217.app748421.R.id.seekbar);
		if (this.seekBar != null) {
			if (service != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (service.hasTrack()) {
					int duration = service.getDuration();
					seekBar.setMax(duration);
					// titleView is null right after playTrack or onStop, so the title is pulled
					// from the service only at those moments.
					if (titleView == null) {
						setTrackTitle(service.getTrackTitle());
					}
					int position = service.getPosition();
					// The service reports -1 when it has no position, which is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = service.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					// Starts the seekUpdater loop; it is only scheduled while the service is
					// actually playing.
					if (service.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Installed on every call, replacing any earlier listener, so it refers to the
				// service as it is now.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					    // Only touches that come from the user seek; progress set by the updater
					    // or by broadcasts has fromUser false and so does not feed back into the
					    // service.
					    if (fromUser && service != null) {
					        if (isPlayingCurrent()) {
                                service.seekTo(progress);
                            }
					    	setCurrentTime(TimeFormatter.format(progress));
					    }
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(service.isPlaying());
			} else {
			    // Disabled when another playlist is playing or no service is bound yet, such as
			    // right after onStart before the connection arrives.
			    seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Track info dialog contents. fillTrackInfo and the fetch callbacks fill them, onPrepareDialog
     * case 2 renders them, and onSaveInstanceState stores them so the dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; it is saved as a
     * Parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled from the progress dialog or in onDestroy and cleared when
     * it completes.
     */
    TrackInfoTask infoTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * URL of the last stream whose metadata fetch came back empty. hasChanged compares against it
     * so a second request for the same stream shows the empty result without fetching again. It is
     * volatile because it is read and written from different threads.
     */
    volatile String lastBadHtml;

    /**
     * Self-rescheduling refresh: each run copies the service position into the bar and label and
     * posts itself again after 1000 ms while the service is playing, so the loop ends on its own
     * once playback pauses or stops.
     */
    private Runnable seekUpdater = new Runnable() {
    	
		@Override
		public void run() {
			if (service != null) {
				if (seekBar != null) {
					int position = service.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
				        setCurrentTime(TimeFormatter.format(position));
	                } else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (service.isPlaying()) {
					    seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Keeps statusText in step with the label so the title can be restored after recreation even
	 * if the view is not there yet.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(com.mivorio.dev540217.app748421.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Runs when the player binding completes. It reads the service instance through the binder's
	 * serviceReference, refreshes the seek bar, resumes blinking when paused, reconciles
	 * playlists, and finally applies the stored shuffle and repeat modes to the indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        service = (AudioService) ((ServiceBinder)binder).serviceReference.get();
	        serviceBound = true;
	        
	        updateSeekBar();

			if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
	        
	        if (playlist != null && service != null) {
	        	Playlist plist = service.getPlaylist();
	        	// A service without tracks adopts this screen's playlist at index 0 with autoplay
	        	// off, so pressing play afterwards starts from this list.
	        	if (plist == null || plist.size() == 0) {
	        		service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
	        	} else {
			        // When both sides hold the same playlist, the service's instance is taken over
			        // and pushed into the adapter so the list highlights the service's current
			        // track and state.
			        if (playlist.isSamePlaylist(plist)) {
			        	playlist = plist;
						service.startIndex = 0;
						service.setAutoPlay(false);
				        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				        if (adapter != null) {
							adapter.setPlaylist(plist);
						}
			        }
	        	}
	        	// A playback requested before the service was available is started now, with the
	        	// playlist in place.
	        	if (autoPlayPending) {
	        		playTrack(0);
	        		autoPlayPending = false;
	        	}
	        }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};

	/**
	 * Binding to the cache service; on connect it switches the service to this screen's cache file
	 * so cache entries belong to this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			cacheService.switchCache(FILENAME_CACHEDATA);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Starts a given position: sets the playlist index, hands the playlist to the service at
	 * startIndex 0 and sends a play intent carrying TRACK_INDEX. It needs recycler from onCreate
	 * and a bound service; without a service it only moves the playlist index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
	    // The item is taken from the adapter, so a position the adapter cannot resolve makes the
	    // method do nothing beyond setting the index.
	    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
	    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
	    if (item != null && service != null) {
        	service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoPlay(false);
            Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", position);
            startService(playIntent);
	        // Cleared so the next updateSeekBar pulls the new track's title from the service.
	        titleView = null;
	        // If the connection is not up yet, binding now means onServiceConnected will refresh
	        // the UI; otherwise the refresh happens at once.
	        if (!serviceBound) {
	        	bindPending = true;
	         	bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	updateSeekBar();
            }
	    }
	}

    /**
     * Builds the UI, restores saved state, then gets a playlist. If the manager is idle, an
     * expandable list is loaded asynchronously (arriving in PlaylistManagerReceiver) and a fixed
     * one is built synchronously from resource arrays; if the manager is already busy, the screen
     * waits for its broadcast and shows the spinner while it expands.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev540217.app748421.R.string.Audio265969_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev540217.app748421.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev540217.app748421.R.layout.music_controls);
            // With NO_ID the inflated controls keep the id their own layout gives them instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the layout has it, so layouts without some buttons still
        // work.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
		ImageButton button = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
        button = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
        button = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// recycler is assumed present; playTrack, setupList and the receivers rely on it.
		recycler = (RecyclerView)findViewById(com.mivorio.dev540217.app748421.R.id.recycler);
		recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;
		// Restores the track info dialog state, the title and the refresh-spinner flags saved in
		// onSaveInstanceState, including whether a fetch was in progress.
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info dialog was open or a fetch was running; the playlist load
            // below then accepts only a fresh copy.
            hasTrackInfo = pendingItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // The manager's static isLoading check prevents starting a second load over one already
        // running, such as after a rotation.
        if (!Audio265969_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev540217.app748421.R.array.Audio265969_track_types, com.mivorio.dev540217.app748421.R.array.Audio265969_track_files);
            // needRefreshAction keeps the refresh item in the options menu so the user can
            // re-expand the list.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to 24 hours old, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);  //(24 * 60 * 60 * 1000)
            } else {
                // Non-expandable lists are built here from the track file, title, description and
                // type arrays with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander pexpander = new Playlist.PlaylistExpander(this);
                pexpander.path = "Audio265969/playlist_748421_540217_265969";
                pexpander = pexpander.withResources(this,
                        com.mivorio.dev540217.app748421.R.array.Audio265969_track_files,
                        com.mivorio.dev540217.app748421.R.array.Audio265969_track_titles,
                        com.mivorio.dev540217.app748421.R.array.Audio265969_track_descriptions,
                        com.mivorio.dev540217.app748421.R.array.Audio265969_track_types);
                pexpander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
                pexpander.shuffleMode = loadShuffleMode();
                pexpander.repeatMode = loadRepeatMode();
                pexpander.className = getClass().getName();
                playlist = pexpander.build();
                setupList();
            }
        } else {
            // On a fresh start during a running load the flags are computed here; after recreation
            // they were restored from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev540217.app748421.R.array.Audio265969_track_types, com.mivorio.dev540217.app748421.R.array.Audio265969_track_files);
            }

            // If the manager is expanding, the spinner starts now or, if the menu is not built
            // yet, once onCreateOptionsMenu runs.
            if (Audio265969_PlaylistManager.isExpanding(this)) {
            	startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(com.mivorio.dev540217.app748421.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

		// -1 tells applyTheme to derive colors from the toolbar theme attribute.
		applyTheme(-1);
	}

    /**
     * Shows the repeat mode: OFF uses the plain repeat icon in the secondary color, ONE_TRACK the
     * repeat-one icon in the primary color, ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(com.mivorio.dev540217.app748421.R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(com.mivorio.dev540217.app748421.R.drawable.ic_repeat_black_24dp));
	                img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(com.mivorio.dev540217.app748421.R.drawable.ic_repeat_one_black_24dp));
	                img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(com.mivorio.dev540217.app748421.R.drawable.ic_repeat_black_24dp));
	                img.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev540217.app748421.R.attr.colorPrimary));
	                img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(com.mivorio.dev540217.app748421.R.drawable.ic_repeat_black_24dp));
	                img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * persists it under REPEAT_MODE, where loadRepeatMode reads it back. A null or empty toastText
     * keeps it silent, as the options menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save to SharedPreferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes before returning, so a loadRepeatMode called right after this sees
                // the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the shuffle mode; SHUFFLE only tints the current drawable with the primary color,
     * while the other modes reset the drawable and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(com.mivorio.dev540217.app748421.R.drawable.ic_shuffle_black_24dp));
	                img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(com.mivorio.dev540217.app748421.R.drawable.ic_shuffle_black_24dp));
	                img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling when
     * turned on, redraws the indicator and persists it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local playlist or it does
                // not hold the same tracks as the local one, which was already shuffled above.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save to SharedPreferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	private int lastRotation = -1;

	/**
	 * One Toast is reused so rapid toggles replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;

	private	void showToast(String text) {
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
	 * The same click listener serves both buttons; listeners tell OK apart by checking for
	 * BUTTON_POSITIVE, and any other button counts as declining.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }


    /**
     * Recomputes primaryColor and secondaryColor and tints the playback controls, title, time
     * labels and mode indicators. A toolbarColor of -1 means "use the toolbar theme"; since -1 is
     * also opaque white (0xFFFFFFFF), a white color passed in is treated the same way.
     */
    private void applyTheme(int toolbarColor) {
	    if (toolbarColor == -1) {
	        int themeId = ThemeUtils.getAttrResourceId(this, com.mivorio.dev540217.app748421.R.attr.toolbar_theme);
	        if (themeId != 0) {
	            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
	        }
        } else {
	        primaryColor = toolbarColor;
        }
        
        // The secondary color starts equal to the primary and is then derived from it through the
        // toolbar theme when that attribute resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, com.mivorio.dev540217.app748421.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        
        ImageView button = (ImageView)findViewById(com.mivorio.dev540217.app748421.R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        button = (ImageView) findViewById(com.mivorio.dev540217.app748421.R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView)findViewById(com.mivorio.dev540217.app748421.R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        
        text = (TextView)findViewById(com.mivorio.dev540217.app748421.R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        button = (ImageView)findViewById(com.mivorio.dev540217.app748421.R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev540217.app748421.R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView img = (ImageView)findViewById(com.mivorio.dev540217.app748421.R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(com.mivorio.dev540217.app748421.R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(com.mivorio.dev540217.app748421.R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

	/**
	 * RecyclerView reports -1 for positions it cannot resolve, so only valid taps start playback.
	 */
	@Override
    public void onItemClick(int position) {
	    if (position >= 0) {
	        playTrack(position);
	        eventName();
	        getActivityTitleForAnalytics();
	    }
    }

    /**
     * True for a non-null URL that differs from the last stream with empty metadata; null counts
     * as unchanged, which sends it to the empty-info path.
     */
    private boolean hasChanged(String html) {
	    return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the URL to the cache service's file path and checks the file on disk; false when
     * the cache service is not bound or the URL is empty.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Fills the dialog fields. With stream info the title becomes the item title, a blank line and
     * the current song (e.g. "Radio\n\nTune"), and a status block lists online state, listeners,
     * peak, maximum and bitrate; without info only the item title is used. Artist, album and year
     * are cleared for callers to fill from tags.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(com.mivorio.dev540217.app748421.R.string.metadata_status_online)
                            : getString(com.mivorio.dev540217.app748421.R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(com.mivorio.dev540217.app748421.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(com.mivorio.dev540217.app748421.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(com.mivorio.dev540217.app748421.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(com.mivorio.dev540217.app748421.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Completes a stream info fetch; it may be called from a background callback, so the UI work
     * is posted to the handler. It closes progress dialog 3 and opens info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream that gave no info is remembered by URL so the next request for the
                    // same stream skips the network fetch.
                    if (hasChanged(item.url) && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Dispatches the transport and mode buttons. Play, pause and stop go to the service as
     * intents; previous and next go to the service only when it plays this list, and otherwise
     * just move the local cursor and redraw.
     */
    @Override
    public void onClick(View v) {
    	if (v != null) {
    		int id = v.getId();
    		if (id == com.mivorio.dev540217.app748421.R.id.play) {
	            if (service != null) {
		            service.setPlaylist(playlist);
					service.startIndex = 0;
		            Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
		            // Playback resumes at the playlist's current index, or 0 without a playlist;
		            // PLAYER_TYPE 0 is the same value onStart binds with.
		            playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
			        startService(playIntent);
		            eventName();
		            getActivityTitleForAnalytics();
		        }
		    } else if (id == com.mivorio.dev540217.app748421.R.id.pause) {
	            if (service != null) {
		            startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
		        }
		    } else if (id == com.mivorio.dev540217.app748421.R.id.stop) {
	            if (service != null) {
		            startService(new Intent(service.getStopAction(), null, this, service.getClass()));
		        }
		    } else if (id == com.mivorio.dev540217.app748421.R.id.prev) {
                // When another list is playing, previous and next only move this list's cursor, so
                // the next play press starts from the new position.
                if (isPlayingCurrent()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapterGeneric = recycler.getAdapter();
                    if (adapterGeneric != null) {
                        adapterGeneric.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev540217.app748421.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
		    } else if (id == com.mivorio.dev540217.app748421.R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapterGeneric = recycler.getAdapter();
                    if (adapterGeneric != null) {
                        adapterGeneric.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev540217.app748421.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
		    } else if (id == com.mivorio.dev540217.app748421.R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist field, so it stays
                // consistent with the menu check marks drawn in onPrepareOptionsMenu.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev540217.app748421.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev540217.app748421.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev540217.app748421.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev540217.app748421.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev540217.app748421.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev540217.app748421.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
	    }
    }

    /**
     * The menu group id encodes the action and the item id carries the playlist position, which is
     * how onContextItemSelected knows which track was long-pressed.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog; it is offered only when the position
                // resolves to an item.
                menu.add(6, id, 0, com.mivorio.dev540217.app748421.R.string.audio_context_menu_track_info);
            } else {
	            menu.setHeaderTitle(com.mivorio.dev540217.app748421.R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in setRingtone.
            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(1, id, 0, com.mivorio.dev540217.app748421.R.string.audio_context_menu_ringtone);
                }
            }

            if (canSetNotification) {
	            menu.add(2, id, 0, com.mivorio.dev540217.app748421.R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
	            menu.add(3, id, 0, com.mivorio.dev540217.app748421.R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
	            menu.add(4, id, 0, com.mivorio.dev540217.app748421.R.string.audio_context_menu_share);
            }
        }
    }

    private int fallbackStyle = -1;

    /**
     * Reads the track position from the item id and the action from the group id. Groups 1 to 3
     * start the ringtone chain, 4 shares, 6 shows info, 11 to 13 and 19 manage the cache, 14 and
     * 15 play, 16 pauses, 17 stops, 18 rewinds; any other group goes to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
    	int id = item.getItemId();
        // An id of -1 carries no track position, so such items go straight to the superclass.
        if (id != -1) {
            switch(item.getGroupId()) {
                // Write settings are checked first; only once they are allowed does the storage
                // permission step run, and both steps end in setRingtone.
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                }
                case 4: {
                    if (canShare) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(id);
                            if (i != null) {
                                String trackDesc = describeTrack(i);
                                // When describeTrack finds no title or URL, the default share text
                                // is used instead so the shared message is never empty.
                                if (trackDesc.length() == 0) {
                                    trackDesc = getString(com.mivorio.dev540217.app748421.R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackStyle));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                            } else {
                                Toast.makeText(this, com.mivorio.dev540217.app748421.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev540217.app748421.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Only parks the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem playbackItem = playlist.getItem(id);
                        if (playbackItem != null) {
                            boolean isStream = playbackItem.source.isLive();
                            pendingItem = playbackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Group 11 downloads and asks for autoplay, group 12 downloads without it; live
                // streams and items that are not downloadable are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null && i.isDownloadable() && !i.source.isLive()) {
	                        // A bound cache service is called directly; otherwise an intent to
	                        // AudioCacheService does the same work, even though that service is
	                        // not bound.
	                        if (cacheService != null) {
	                            cacheService.download(i.url, false, true);
                            } else {
		                        Intent ii = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        ii.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", i.url);
                                ii.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
		                        startService(ii);
                            }
						    eventName();
						    getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null && i.isDownloadable() && !i.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(i.url, false, false);
                            } else {
		                        Intent ii = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        ii.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", i.url);
                                ii.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
		                        startService(ii);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            cacheService.cancelDownload(i.url);
                        }
                    }
                    break;
                }
                case 14: {
			        playTrack(id);
	                eventName();
	                getActivityTitleForAnalytics();
			        break;
                }
                case 15: {
			        playTrack(id);
	                eventName();
	                getActivityTitleForAnalytics();
			        break;
                }
                // Pause and stop act only when the long-pressed track is the current one in the
                // playlist the service is playing, so another track's menu cannot stop unrelated
                // playback.
                case 16: {
                    if (service != null && playlist != null) {
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            service.startIndex = 0;
		                    service.setAutoPlay(false);
                            startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (service != null && playlist != null) {
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            service.startIndex = 0;
		                    service.setAutoPlay(false);
                            startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                        }
                    }
                    break;
                }
                // Rewind: for the current track in this list, the service seeks to 0 and the
                // cached position resets; for other tracks only the cached position resets. The
                // list is redrawn only when something was reset.
                case 18: {
                    if (service != null && playlist != null) {
                        boolean notify;
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            service.startIndex = 0;
		                    service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUrl(id), 0);
                            }
        		            notify = true;
				        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(id), 0);
        		            notify = true;
                        } else {
                            notify = false;
                        }
				        if (notify) {
                            RecyclerView.Adapter adapterGeneric = recycler.getAdapter();
                            if (adapterGeneric != null) {
                                adapterGeneric.notifyDataSetChanged();
                            }
                        }
				    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(i.url);
                            } else {
		                        Intent ii = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                        ii.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", i.url);
		                        startService(ii);
                            }
                        }
                    }
                    break;
                }
                // Returns directly, so handled stays unset for unknown groups and the superclass
                // result is used.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

	private MenuItem refreshItem;
	private boolean startProgressPending;
	private boolean needRefreshAction;

	/**
	 * The menu item may not exist yet while onCreate runs; the request is then parked in
	 * startProgressPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

    /** The track info dialog opens at its top. */
    static void resetTrackInfo(Audio265969 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** The rows follow the latest state. */
    static void refreshTrackViews(Audio265969 owner) {
        owner.setupList();
    }

    /** The wait for the info is over. */
    static void updateTrackDisplay(Audio265969 owner) {
        owner.stopRefreshProgress();
    }

    /**
     * Collapses the spinner and clears any parked start, so a later onCreateOptionsMenu does not
     * restart it.
     */
    void stopRefreshProgress() {
	    if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    }
	    startProgressPending = false;
    }

	/**
	 * Builds the options menu. Share is pinned to the action bar when enabled, and the refresh
	 * item is kept only for expandable lists, being remembered so the progress methods can expand
	 * or collapse it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev540217.app748421.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
	        MenuItem item = menu.findItem(com.mivorio.dev540217.app748421.R.id.share);
	        if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (item != null) {
			        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        item.setIcon(com.mivorio.dev540217.app748421.R.drawable.ic_share_black_24dp);
		        }
	        }
        } else {
	        menu.removeItem(com.mivorio.dev540217.app748421.R.id.share);
        }

	    // A spinner requested before the menu existed is started now that refreshItem is known.
	    if (needRefreshAction) {
		    refreshItem = menu.findItem(com.mivorio.dev540217.app748421.R.id.refresh);
            if (startProgressPending) {
		        startRefreshProgress();
            }
	    } else {
		    refreshItem = null;
	        menu.removeItem(com.mivorio.dev540217.app748421.R.id.refresh);
	    }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the submenu items matching the stored shuffle and repeat modes, so the checks reflect
     * the preference file each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev540217.app748421.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev540217.app748421.R.id.shuffle_mode_off
                        : com.mivorio.dev540217.app748421.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev540217.app748421.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = com.mivorio.dev540217.app748421.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = com.mivorio.dev540217.app748421.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.mivorio.dev540217.app748421.R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = com.mivorio.dev540217.app748421.R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev540217.app748421.R.layout.audio_main);
	}


    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();

	    if (infoTask != null) {
	        infoTask.cancel(true);
	        infoTask = null;
	    }

        pendingItem = null;

		service = null;
    }

	/**
	 * Handles the options menu. Share prefers the service's now-playing title, skipping the
	 * no_track placeholder and adding the URL when shown, then falls back to describing the local
	 * current item and finally to default text. Refresh saves the scroll position and re-expands
	 * the list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		
		int id = item.getItemId();
		if (id == com.mivorio.dev540217.app748421.R.id.share) {
		    String trackDesc = "";
		    if (service != null && service.hasTrack()) {
				String title = service.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev540217.app748421.R.string.no_track))) {
	                trackDesc = getString(com.mivorio.dev540217.app748421.R.string.listening_to, title);
				}
				AudioItem i = service.getCurrentItem();
	            if (i != null && i.showsUrl()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += i.url;
	            }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackDesc = describeTrack(playlist.getCurrentItem());
            }
            if (trackDesc.length() == 0) {
                trackDesc = getString(com.mivorio.dev540217.app748421.R.string.listening_to, ShareTextHelper.getDefaultText(this, fallbackStyle));
            }
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
	        startActivity(sendIntent);

            selected = true;
		} else if (id == com.mivorio.dev540217.app748421.R.id.refresh) {
			// Saving the scroll position first lets setupList restore it when the expanded list
			// arrives.
			saveListIndex();
			expandPlaylist();
		    eventName();
		    getActivityTitleForAnalytics();
	        selected = true;
		} else if (id == com.mivorio.dev540217.app748421.R.id.goto_current_track) {
	        Toast.makeText(this, com.mivorio.dev540217.app748421.R.string.no_current_track, Toast.LENGTH_LONG).show();
	        selected = true;
		} else if (id == com.mivorio.dev540217.app748421.R.id.stop) {
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
	        selected = true;
		} else if (id == com.mivorio.dev540217.app748421.R.id.repeat_mode_off) {
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
	            selected = true;
            }
		} else if (id == com.mivorio.dev540217.app748421.R.id.repeat_mode_single) {
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            selected = true;
            }
		} else if (id == com.mivorio.dev540217.app748421.R.id.repeat_mode_all) {
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            selected = true;
            }
		} else if (id == com.mivorio.dev540217.app748421.R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == com.mivorio.dev540217.app748421.R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		return selected || super.onOptionsItemSelected(item);
	}

	private static final String FILENAME_CACHEDATA = "Audio265969_cache.dat";

	/**
	 * Reconciles the cache service's entries with the playlist on a background thread, reading the
	 * activity's fields directly, so activity must be set before execute. It returns whether any
	 * entry changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio265969 activity;
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed;

			// Without a playlist or a bound cache service there is nothing to reconcile and the
			// task reports no change.
			if (activity.playlist != null && activity.cacheService != null) {
			    boolean allowCleanup = CacheSettings.isDownloadCheckEnabled();
			    boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
			    // With a service bound, entries also get their playing state corrected; without
			    // one, only the downloaded flags are checked.
			    if (activity.service != null) {
                    boolean foundCurrentPlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // Every later use of foundPlayingTrack is paired with foundCurrentPlaylist, so
                    // when the service plays another list the value compared against decides
                    // nothing.
                    AudioItem playing = foundCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean foundPlayingTrack = item.isSameTrack(playing);
                            if (activity.cacheService.contains(url)) {
							    CacheItem ci = activity.cacheService.getItem(url);
							    if (ci.downloaded) {
								    // A downloaded entry keeps its flag only when the download
								    // check setting is on and the file still exists; otherwise the
								    // flag is cleared and a change is recorded.
								    boolean found = allowCleanup && activity.cachedFileExists(url);
								    if (!found) {
								        activity.cacheService.setDownloaded(url, false);
								        changed = true;
                                    }
							    }
                                CacheItem.CacheState cs = ci.state;
                                // Queued entries are downloaded when auto-download is on, with the
                                // same live-stream and downloadable guards as the context menu.
                                if (allowAutoDownload && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
							    } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!foundCurrentPlaylist || !foundPlayingTrack)) {
								    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
							    }
                            }
						    // The current track's entry is then set from the live service state:
						    // STREAMING or PLAYING while playing, PAUSED while paused, and left
						    // alone otherwise.
						    if (foundCurrentPlaylist && foundPlayingTrack) {
							    if (activity.service.isPlaying()) {
								    if (activity.service.isStreaming()) {
									    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
								    } else {
								        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
								    }
							    } else if (activity.service.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
						    }
                        }
                    }
			    } else {
                    int len = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
						    if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded) {
							    boolean found = allowCleanup && activity.cachedFileExists(url);
							    if (!found) {
							        activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
		    				}
			    		}
			    	}
			    }
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The adapter is refreshed only when the task was not cancelled and something changed,
			// avoiding needless redraws.
			if (!isCancelled() && changed && activity.recycler != null) {
			    RecyclerView.Adapter adapterGeneric = activity.recycler.getAdapter();
			    if (adapterGeneric != null) {
                    adapterGeneric.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Saves the list position and playback details whenever the screen leaves the foreground, and
	 * resets configChanging.
	 */
	@Override
    protected void onPause() {
	    super.onPause();

	    saveListIndex();

	    configChanging = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and current index in this
	 * activity's private preferences; setupList reads listIndex back to scroll the list.
	 */
	private void saveListIndex() {
	    if (layoutManager != null) {
		    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, e.g.
		    // an empty list or one very tall row; 0 is stored then.
		    if (listIndex == -1) {
		        listIndex = 0;
		    }
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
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
	 * Called when the activity is about to be recreated for a configuration change, which is what
	 * configChanging records.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Coming back from the background, an expandable list is refreshed according to the manager's
	 * stored status: an expanded list is re-expanded, a saved one is reloaded if no older than a
	 * day.
	 */
	@Override
    protected void onRestart() {
    	super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio265969_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);  //(24 * 60 * 60 * 1000)
			}
		}
    }

    /**
     * Saves the info dialog state, fetch item, title and spinner flags. The dialog's scroll
     * position is read live from its scroll view, and only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.scrollview);
	        if (scrollView != null) {
	            trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
     * Releases what onStart acquired: saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds the player, unregisters the three receivers, drops
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
    	super.onStop();

	    if (playlistExpandable) {
	        if (!Audio265969_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
    	    }
    	}

	    if (cacheTask != null) {
	    	cacheTask.cancel(true);
	    	cacheTask = null;
    	}

	    // bindPending is included so a bind that never connected is still unbound; both flags
	    // reset so onStart binds again.
	    if (serviceBound || bindPending) {
	        unbindService(playerConnection);
	        serviceBound = false;
	        bindPending = false;
	    }
	    if (audioReceiver != null) {
	    	unregisterReceiver(audioReceiver);
	        audioReceiver = null;
	    }
	    if (ringtoneReceiver != null) {
	    	unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
	    }
	    if (playlistReceiver != null) {
	    	unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
	    }
	    
	    // Nulled so the lazy lookups find fresh views after the next start.
	    titleView = null;
	    seekBar = null;

	    stopRefreshProgress();
    }

    /**
     * The playlist itself goes to the manager through a static setter, not the intent; only the
     * file name travels as an extra.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.action.SAVE", null, this, Audio265969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265969_playlist.json");
        Audio265969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Binds to the player with the START action, registers receivers for player, ringtone and
     * playlist-manager broadcasts, then refreshes the seek bar, which stays disabled until the
     * connection arrives.
     */
    @Override
    protected void onStart() {
    	super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);
    	// Skipped when a bind is still outstanding, such as after a quick stop and start.
    	if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
         	bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (audioReceiver == null) {
	    	// Player broadcasts cover state, now-playing text, position, track changes and errors;
	    	// AudioServiceReceiver handles them.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	registerReceiver(audioReceiver, filter);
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
                    "com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, filter);
	        }
	    }

	    updateSeekBar();
    }

	/**
	 * A color of -1 means no swatch, so the control strip keeps its background; the text color is
	 * passed on to applyTheme, where -1 selects the toolbar theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			swatchColor = color;
			LinearLayout layout = (LinearLayout)findViewById(com.mivorio.dev540217.app748421.R.id.music_controls);
	        if (layout != null) {
	        	layout.setBackgroundColor(swatchColor);
	        }
		}
		applyTheme(textColor);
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
	 * Applies the manager's results. Loaded and expanded playlists replace the current one with
	 * the stored modes applied, are reconciled with the service and shown; a failed load triggers
	 * an expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed before the playlist field is replaced, so it reflects whether the
	            // service was playing the old list or had none.
	            boolean serviceTrack = service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist plist = Audio265969_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
				    playlist = plist;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;

                    // Reconciling with the service before setupList lets the adapter show the
                    // service's current index in the new list.
                    syncServicePlaylist(playlist);

					setupList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

	                // A freshly loaded list is written back to file at once.
	                savePlaylistToFile();

                    // The service is switched to the new instance only if it was on the old list
                    // or had none, so another screen's playback is left alone.
                    if (serviceTrack) {
	                    service.setPlaylist(playlist);
				        service.startIndex = 0;
                    }

	                updateSeekBar();

					if (service != null && isPlayingCurrent() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the list is built anew; the result returns as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same sequence as the loaded case, except that no save is started here because
	            // expandPlaylist already asked the manager to save after expanding.
	            boolean serviceTrack = service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist plist = Audio265969_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
				    playlist = plist;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

					setupList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceTrack) {
	                    service.setPlaylist(playlist);
				        service.startIndex = 0;
                    }
                }

				// The spinner stops whether or not a playlist came back.
				stopRefreshProgress();
			} else if ("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch(s) {
                        case ERROR_EXPANDING:
                        	stopRefreshProgress();
                        	break;
                        default:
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
	 * Mirrors player broadcasts in the UI, but only while the service plays this screen's
	 * playlist; everything is ignored otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingCurrent = isPlayingCurrent();
			if (playingCurrent) {
                if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
                    int playerTypeValue = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the new title, the pause button and a zeroed bar;
                        // Stopped resets the bar and clears the title; Playing restarts the seek
                        // refresh; Paused shows play and starts blinking.
                        case Preparing:
				            if (service != null) {
    				        	setTrackTitle(service.getTrackTitle());
	    			        }
	                        updatePlayPauseButtons(true);
				            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
				            stopBlinking();
                            // The title is blanked only when it is not already the no_track text,
                            // so that placeholder stays visible.
                            if (statusText != null && !statusText.equals(getString(com.mivorio.dev540217.app748421.R.string.no_track))) {
	                            setTrackTitle("");
                            }
                            break;
                        case Playing:
                        	updateSeekBar();
                            updatePlayPauseButtons(true);
				            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
    			            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Redrawn after any state change so the row icons match the new playback
                    // state.
                    RecyclerView.Adapter adapterGeneric = recycler.getAdapter();
                    if (adapterGeneric != null) {
                        adapterGeneric.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
				        setCurrentTime(TimeFormatter.format(position));
					}
                } else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                	// Empty text becomes the no_track string. While stopped, other text is blanked
                	// unless the title already reads no_track, keeping a stopped player from
                	// showing a stale title.
                	String str = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
                	if (str == null || str.length() == 0) {
                		str = getString(com.mivorio.dev540217.app748421.R.string.no_track);
                	} else if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev540217.app748421.R.string.no_track))) {
	    			    str = "";
    				}
	    			setTrackTitle(str);
                } else if ("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                    if (error != null) {
                    	setTrackTitle(error);
                    }
                }
			}
        }
	}
	
	/**
	 * Fills dialogs just before they appear. For info dialog 2 each metadata row is shown or
	 * hidden depending on whether its field has text. For progress dialog 3 it starts the fetch
	 * for pendingItem, or dismisses the dialog when there is nothing to fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);

	    switch (id) {
	        case 2:
                // Skipped when the dialog view is gone or the dialog is not marked as showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.title_text);
                    if (text != null) {
	                    if (trackTitle != null && trackTitle.length() > 0) {
                            text.setText(trackTitle);
                        } else {
		                    text.setText(getString(com.mivorio.dev540217.app748421.R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
	                    if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
	                    if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
	                    if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
	                    }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
	                    if (text != null) {
                            text.setVisibility(View.GONE);
	                    }
                    }

                    View yearHeader = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
	                    if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
	                    }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
	                    if (text != null) {
                            text.setVisibility(View.GONE);
	                    }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
	                    if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
	                    }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
	                    if (text != null) {
                            text.setVisibility(View.GONE);
	                    }
                    }

                    View descHeader = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.description_heading);
                    View descLine = trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
	                    if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev540217.app748421.R.id.scrollview);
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
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
	                    if (text != null) {
                            text.setVisibility(View.GONE);
	                    }
                    }
                }
            break;
            case 3: {
                // Kept in a final local because the callbacks below clear pendingItem before they
                // use the item.
                final AudioItem item = pendingItem;
				if (item != null) {
                    boolean isStream = item.source.isLive();
                    // Streams go to the metadata task, other items to a tag reader; both end by
                    // posting the info dialog.
                    if (isStream) {
	                    // A stream whose last fetch came back empty is shown with empty info
	                    // immediately instead of being fetched again.
	                    if (hasChanged(item.url)) {
                            pendingItem = item;
                            TaskCallback<TrackInfo2> listener = new TaskCallback<TrackInfo2>() {
                                @Override
                                public void onTaskComplete(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
	                    TaskCallback<AudioItem> callback = new TaskCallback<AudioItem>() {
	                        @Override
	                        public void onTaskComplete(final AudioItem tags) {
	                            infoTask = null;
	                            pendingItem = null;
	                            if (handler != null) {
	                                handler.post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        removeDialog(3);
	                                        fillTrackInfo(item, TrackInfo2.empty());
	                                        // Tag values fill the artist, album and year rows that
	                                        // fillTrackInfo cleared; null tags leave those rows
	                                        // hidden.
	                                        if (tags != null) {
	                                            trackAlbum = tags.album;
	                                            trackArtist = tags.artist;
	                                            trackYear = tags.year;
	                                        }
	                                        trackInfoScrollY = 0;
	                                        showingTrackInfo = true;
	                                        showDialog(2);
	                                    }
	                                });
	                            }
	                        }
	                    };
	                    // Bundled assets are read through a file descriptor; other items are read
	                    // remotely by URL.
	                    if (item.isAsset()) {
	                    	AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
	                    	infoTask = task;
	                        try {
	                        	String assetName = item.url;
	                        	String folder = (playlist != null) ? playlist.folder : null;
	                        	// Asset names are relative to the playlist folder; folder "music"
	                        	// and item "a.mp3" open "music/a.mp3".
	                        	if (folder != null && !"".equals(folder)) {
	                    			assetName = folder + "/" + assetName;
	                    		}
	                    		AssetFileDescriptor descriptor = getAssets().openFd(assetName);
								task.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
		                        pendingItem = null;
		                        if (handler != null) {
		                            handler.post(new Runnable() {
		                                @Override
		                                public void run() {
		                                    removeDialog(3);
		                                    fillTrackInfo(item, TrackInfo2.empty());
		                                    trackInfoScrollY = 0;
		                                    showingTrackInfo = true;
		                                    showDialog(2);
		                                }
		                            });
		                        }
							}
	                    } else {
		                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
	                    	infoTask = task;
		                    task.execute(item.url);
	                    }
	                }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
				}
	            break;
            }
		}
	}

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState; the progress dialog cancels the running fetch
     * when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
	        case 2:
	            LayoutInflater factory = LayoutInflater.from(this);
	            trackInfoView = factory.inflate(com.mivorio.dev540217.app748421.R.layout.audio_track_info, null);
	            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
	                        // Clearing the flag on OK or cancel stops onSaveInstanceState and a
	                        // restart from reopening the dialog.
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
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.mivorio.dev540217.app748421.R.string.getting_track_info));
                dialog.setIndeterminate(true);
	            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling only acts when a fetch is running; it also drops pendingItem
                        // so a recreation does not restart the fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * and starts the spinner. The base playlist with stored modes goes through the static setter;
     * the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app748421.Audio265969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265969_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio265969/playlist_748421_540217_265969";
        builder.expandMode = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Playlist builtPlaylist = builder.build();

        Audio265969_PlaylistManager.setCurrentPlaylist(builtPlaylist);
    	intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev540217.app748421.R.array.Audio265969_track_files);
    	intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev540217.app748421.R.array.Audio265969_track_titles);
   	    intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev540217.app748421.R.array.Audio265969_track_descriptions);
    	intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev540217.app748421.R.array.Audio265969_track_types);
    	intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265969_playlist.json");
    	intent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);

		startRefreshProgress();
    }

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved row. A pending autoplay starts track 0 only when the service is stopped, or
	 * paused on a different list.
	 */
	void setupList() {
    	if (recycler != null) {
    		if (recycler.getAdapter() == null) {
    			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev540217.app748421.R.layout.audio_list_row_audio265969);
				recycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Load the index from preferences
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	        	int i = prefs.getInt("listIndex", 0);
    	    	if (layoutManager != null) {
    			    layoutManager.scrollToPosition(i);
		        }
	        }

            if (autoPlayPending && playlist != null && service != null) {
	            boolean serviceTrack = playlist.isSamePlaylist(service.getPlaylist());
	    	    if (service.isStopped() || (service.isPaused() && !serviceTrack)) {
		    	    playTrack(0);
	    	    }
	            autoPlayPending = false;
    	    }
    	}
    }
    
    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored; a stored name that is
     * not a RepeatMode constant makes valueOf throw. The playlist and service fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else  if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Same scheme as loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

    	if (shuffleMode == null) {
        	if (playlist != null) {
            	shuffleMode = playlist.shuffleMode;
        	} else  if (service != null) {
            	shuffleMode = service.getShuffleMode();
            } else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
    	}
    	
    	return shuffleMode;
    }
    
    /**
     * Shows exactly one of play and pause; the playing flag is forced off when the service is
     * playing another list, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	playing = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev540217.app748421.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Hands a new playlist to the service while keeping its position. If the service's list does
     * not match the current field and is not the same playlist, the method returns without handing
     * anything over; otherwise it finds the service's current track in the new list, copies the
     * playback state and installs the new list at startIndex 0.
     */
    private	void syncServicePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if it still points at the
                    // service's current item; otherwise the new list is searched for that item,
                    // then for its URL, and -1 means not found.
                    if (newIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(newIndex), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not found or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copying the playback state lets the list rows show whether the current track is
                // playing, paused or stopped.
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }
}
