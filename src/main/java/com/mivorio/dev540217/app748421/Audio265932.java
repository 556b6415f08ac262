/*
 * Shows one fixed audio playlist in a list and drives playback through a bound AudioService. On
 * create, the playlist is either built directly from resource arrays or requested from a playlist
 * manager service, which loads a saved JSON copy or expands the arrays. The manager hands its
 * result back through a static slot on the manager class and announces it by broadcast. The audio
 * service reports state, position, now-playing text and errors by broadcast, and these update the
 * title, seek bar, play/pause buttons and a blinking time label. Shuffle and repeat choices are
 * stored in SharedPreferences and pushed to both the local and service playlists. Receivers and
 * the service binding are set up in onStart and torn down in onStop.
 */
package com.mivorio.dev540217.app748421;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio265932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	/**
	 * Returned as is by isToolbarEnabled, and nothing in this class reassigns it.
	 */
	private static boolean enabled = true;
    
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Passed to ShareTextHelper.getDefaultText when a share has no track text and needs the
	 * default app text.
	 */
	int brandingId = -1;
    
    /**
     * Returns "audio_event": the activity type lowercased plus a fixed suffix.
     */
    private final static String getEventName()
    {
    	return "Audio".toLowerCase() + "_event";
    }
    
    
	/**
	 * These three values serve both as the sound type recorded while permission is pending and as
	 * the requestPermissions request code, so onRequestPermissionsResult can switch on them.
	 * MANAGE_WRITE_SETTINGS is the separate request code for the system write-settings screen.
	 */
	private final static int SET_RINGTONE = 1;
	private final static int SET_NOTIFICATION_SOUND = 2;
	private final static int SET_ALARM_SOUND = 3;
	private final static int MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Together with pendingTrackIndex, records which sound and track wait on a permission dialog
	 * or the settings screen. A value of -1 means nothing is pending, and the dialog's cancel and
	 * negative paths reset both fields to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist, and the manager receivers replace it with the
	 * freshly loaded or expanded copy.
	 */
	private Playlist playlist;


	/**
	 * One Toast reused by showToast, so a quick run of messages replaces the visible text instead
	 * of stacking up several toasts.
	 */
	private Toast toast = null;

	/**
	 * Last text given to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	
	private int toolbarColor;
	/**
	 * Both colors start as translucent white (alpha 0xdf). applyThemeColors then replaces them
	 * with the toolbar theme's colors or with the swatch foreground color.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;
	
	/**
	 * These four flags gate the ringtone, notification, alarm and share entries, both when the
	 * context menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
    
 
	/**
	 * SEQUENTIAL and any unlisted mode reset the shuffle drawable and tint it with the accent
	 * color. SHUFFLE only changes the tint to the main theme color and keeps whatever drawable is
	 * already there.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iconView != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	/**
	 * Writes the new mode into both the local and the service playlist, reorders at once when
	 * switching to SHUFFLE, refreshes the icon and persists the mode name. Calling it with
	 * SEQUENTIAL only changes the flag and does not restore the earlier order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
	{
    	if (playlist != null)
    	{
    		playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
    	}
		
		// The service can hold a different Playlist object than this screen. When there is no
		// local playlist, the ternary below yields true, so the service copy is still shuffled.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			
			// Shuffle the service's copy too, unless it has the same content as this playlist.
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		updateShuffleIcon(newMode);
		
		// Same file and key that loadShuffleMode reads. commit() writes synchronously, so the next
		// tap on the shuffle icon already reads the new value.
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

		// onOptionsItemSelected passes null here, which changes the mode without any toast.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage); 
	}
	

	/**
	 * OFF uses the plain repeat drawable in the accent tint. ONE_TRACK switches to the repeat-one
	 * drawable and ALL_TRACKS to the plain drawable, both in the main theme color. Unknown modes
	 * look like OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null)
		{
			switch (repeatMode)
			{
			case OFF:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
				break;
    		case ONE_TRACK:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case ALL_TRACKS:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	default:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
	    		break;
			}
		}
	}
	
	/**
	 * The order is service first, then the local playlist, the icon and finally the REPEAT_MODE
	 * preference. This keeps the service's repeat behaviour in step even when no local playlist
	 * exists yet.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		
		if (playlist != null)
			playlist.repeatMode = newMode;
		
		updateRepeatIcon(newMode);
		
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

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage); 
	}
	

	/**
	 * Starts the manager's EXPAND action to rebuild the playlist from the four resource arrays.
	 * Before startService, the expander-built playlist is parked in the manager's static slot. The
	 * outcome comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, and both of
	 * those stop the spinner started at the end of this method.
	 */
	private void expandPlaylist()
  	{
  		// Start reading and expanding the track definitions.
      	Intent readIntent = new Intent("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265932_PlaylistManager.class);
      	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      	// Same path string as the direct build in onCreate; the two have to stay identical for
      	// both sources to describe one playlist.
      	expander.path = "Audio265932/playlist_748421_540217_265932";
      	expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
      	// The saved modes are read before build(), so the expanded playlist starts with the user's
      	// last shuffle and repeat choice.
      	expander.shuffleMode = loadShuffleMode();
      	expander.repeatMode = loadRepeatMode();
  		expander.className = getClass().getName();

  		// Hand the playlist over through the manager, since it can't go in the intent.
  		Audio265932_PlaylistManager.setLoadedPlaylist(expander.build());
  		
  		// Send the expand intent with the resources to be loaded.
  		readIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265932_track_files);
  		readIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265932_track_titles);
  		readIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265932_track_descriptions);
  		readIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265932_track_types);
  		// loadPlaylist and savePlaylist use this same file name, so load, expand and save all work
  		// on one saved copy.
  		readIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265932_playlist.json");

		// Rewrite the saved playlist after expanding it.
      	readIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

  		startService(readIntent);
  		
      	startRefreshSpinner();
  	}
	

	/**
	 * The first call creates the adapter and passes it the current playlist. Later calls only swap
	 * in the current playlist. Then the list scrolls to the index saved by saveListState, and a
	 * pending refresh may start track 0 once the service is bound. recyclerView is null only when
	 * the layout lacks it.
	 */
	void setupRecyclerView() 
  	{
  		if (recyclerView != null)
  		{
  			if (recyclerView.getAdapter() == null)
  			{
      			// This activity is passed as the context and as the item-click and context-menu
      			// listener, because it implements both adapter interfaces.
      			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
      					R.layout.audio_list_row_audio265932);
      			recyclerView.setAdapter(adapter);
  			}
  			else
  			{
      			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      			if (adapter != null)
      				adapter.setPlaylist(playlist);
  			}
  			
  			// Scroll back to where we were.
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null)
        	{
        		// This file comes from getPreferences, which is private to this activity. It is
        		// separate from the shared "AudioActivity" file that holds the modes. A missing
        		// key gives 0, the top of the list.
        		int index = prefs.getInt("listIndex", 0);
      			if (layoutManager != null)
      				layoutManager.scrollToPosition(index);
        	}

			// The block clears pendingRefresh once it has run, so one pending refresh plays at
			// most one track from here.
			if (pendingRefresh && playlist != null && audioService != null)
        	{
          		// Service state is checked before track 0 starts. A service already playing or
          		// paused on this same playlist is left alone.
          		boolean playlistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
        		
            	// If we were stopped, or paused on another playlist, start the first track.
          		if (audioService.isStopped() || (audioService.isPaused() && !playlistIsRunning))
          		{
          			playTrack(0);
          		}
          		pendingRefresh = false;
        	}
  		}
  	}
	
	
  	/**
  	 * Reads REPEAT_MODE from the shared "AudioActivity" file and falls back to OFF's name when the
  	 * key is absent. An unrecognized stored name makes valueOf throw IllegalArgumentException.
  	 */
  	private Playlist.RepeatMode loadRepeatMode()
  	{
  		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
  			// Enum.valueOf either returns a constant or throws, so a value read here is never
  			// null.
  			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		// If we don't have a saved preference, use the playlist's setting.
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
  		
  		return repeatMode;
  	}
	
	
  	/**
  	 * Works the same way as loadRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
  	 * default name. The icons, menu checks and toggle logic all read the mode through this method.
  	 */
  	private Playlist.ShuffleMode loadShuffleMode()
  	{
  		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
  			// An unknown stored name throws IllegalArgumentException from valueOf instead of
  			// returning null.
  			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		// If we don't have a saved preference, use the playlist's setting.
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
  		
  		return shuffleMode;
  	}
	
	
	/**
	 * Records the first fully visible row index and, when a playlist exists, its playback state
	 * name and current index. It is called from onPause and before a manual refresh, so
	 * setupRecyclerView can scroll back after the list is rebuilt.
	 */
	private void saveListState()
	{
		int firstVisible = 0;
		if (layoutManager != null)
		{
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
			// list. It is stored as 0 so the later scrollToPosition gets a valid index.
			if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
	      		SharedPreferences.Editor prefEditor = prefs.edit();
	      		if (prefEditor != null)
	      		{
	    			// Save the index of the first visible item in the list.
	    			prefEditor.putInt("listIndex", firstVisible);

					if (playlist != null)
					{
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

	      			prefEditor.commit();
	      		}
			}
  		}
	}


	/**
	 * True only when the service reference exists, a local playlist exists and the service runs
	 * the same playlist. Most broadcast handling and the prev/next routing depend on this check.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	// This one can call startActivityForResult().
	private void requestWriteSettings(int type, int trackIndex)
	{
		// The pending pair is stored before the dialog appears, because the answer arrives later
		// in onActivityResult. OK opens the system write-settings screen for this package with the
		// MANAGE_WRITE_SETTINGS request code, and Cancel or back clears the pair.
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permissionIntent.setData(Uri.parse("package:com.mivorio.dev540217.app748421"));
					startActivityForResult(permissionIntent, MANAGE_WRITE_SETTINGS);
					break;
				// showPermissionDialog wires both buttons to this listener, so the default branch
				// handles Cancel.
				default:
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};

  		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}


	// If permissions are granted, this will simply call startSetRingtone() directly.
	private void setSoundWithPermission(int type, int trackIndex)
	{
		// Without WRITE_EXTERNAL_STORAGE, the method either shows a rationale dialog whose OK
		// requests the permission or requests it directly. The result returns to
		// onRequestPermissionsResult, which reads the track from pendingTrackIndex. With the
		// permission already granted, it maps the type to a RingtoneManager type and starts at
		// once.
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// We have to ask for permission.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// See if we need to explain our request for permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is pendingSoundType, read when OK is clicked, so
							// onRequestPermissionsResult receives one of the SET_ constants.
							ActivityCompat.requestPermissions(Audio265932.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
							break;
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				
		  		String explanation = getString(R.string.file_save_permission_request);
		  		showPermissionDialog(explanation, dialogListener, cancelListener);
			}
			// Request permission.
			else
			{
				// The direct request uses the type itself as the request code, which matches the
				// constants switched on in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		// We already have permission, so just go ahead.
		else
		{
			// Values other than the three SET_ constants do nothing. Even then the pending pair is
			// cleared below.
			switch (type)
			{
			case SET_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}
	

	/**
	 * Asks the manager to LOAD the saved JSON playlist and passes maxAgeMillis as
	 * MAX_AGE_MILLISECS. onCreate passes one day (86,400,000 ms), or 0 when track info is
	 * involved, and onRestart passes one day. The answer comes as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
  	{
  		Intent readIntent = new Intent("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.action.LOAD", null, this, Audio265932_PlaylistManager.class);
    	readIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265932_playlist.json");
    	readIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
  		startService(readIntent);
  	}
	

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. Back or
	 * a touch outside the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(
			String explanation, 
			DialogInterface.OnClickListener dialogListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(explanation)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	

	/**
	 * Creates the toast lazily with empty text on first use and then only replaces its text, so at
	 * most one toast from this screen is on screen. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	

	/**
	 * A newColor of -1 means "use the theme": themeColor becomes the toolbar theme's primary
	 * color. If the toolbar_theme attribute is missing (id 0), themeColor keeps its previous
	 * value.
	 */
	private void applyThemeColors(int newColor)
	{
		if (newColor == -1)
		{
			int idOfToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (idOfToolbarTheme != 0)
			{
		        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, idOfToolbarTheme));
		    }
		}
		else
		{
			themeColor = newColor;
		}
		
		// The accent starts equal to themeColor. When the toolbar theme exists, it becomes that
		// theme's secondary color computed against themeColor. Transport buttons and time texts
		// take the main color, while the shuffle and repeat indicators take the accent.
		themeAccentColor = themeColor;
		
		int idOfToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (idOfToolbarTheme != 0)
		{
			themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, idOfToolbarTheme), themeColor);
	    }
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(themeColor);
	}
	

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, for example a
	 * Wi-Fi-only tablet, returns false, and that hides and blocks the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	/**
	 * Maps a RingtoneManager type to its localized label for error toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int type)
	{
		String results = "";
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			results = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			results = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			results = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return results;
	}
	
	
	/**
	 * From API 23 the user must grant system-settings writes separately, which
	 * Settings.System.canWrite reports. Older versions have no such check here, so the method
	 * returns true.
	 */
	private boolean canWriteSettings()
    {
    	if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
    }    
	
	
	/**
	 * Checks in this order: external storage mounted, playlist present, valid index, item not
	 * live, and telephony for ringtones. Only when all pass are the item, playlist folder and type
	 * handed to SetRingtoneService. Each failed check shows its own long toast.
	 */
	private void startSetRingtone(int itemIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// The isValidIndex guard means an out-of-range index, such as a -1 left over from
				// pending state, leads to the "could not get item" toast instead of a getItem
				// call.
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null; 
				if (audioItem != null)
				{
					// A live stream has no file to install as a sound, so it is refused with a
					// message naming the sound type.
					if (audioItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
				    	// The service receives the playlist folder along with the item. Its result
				    	// broadcasts, RINGTONE_SET and ERROR, go to SetRingtoneReceiver.
				    	Intent intent = new Intent(this, SetRingtoneService.class);
				    	intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_ITEM", audioItem);
				    	intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    	intent.putExtra("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_TYPE", type);
				    	startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	/**************************************************************************
	 * Playback code.
	 **************************************************************************/
	
	// Properties.
	private AudioService audioService;
	/**
	 * bindRequested stops onStart and playTrack from issuing a second bind while one is pending.
	 * onStop resets both flags whenever a bind was requested or connected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * When true, the next setupRecyclerView or service connection starts track 0 and then clears
	 * it. onCreate sets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Starts as STREAM and is replaced in every onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Created with the activity, so posted runnables run on the main thread. Lookup callbacks use
	 * it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	
	/**
	 * If the refresh item exists, its action view is expanded as a spinner. Otherwise
	 * startProgressWhenReady is set so onCreateOptionsMenu starts the spinner once the item
	 * exists. The flag is also saved in instance state, so a recreated screen keeps a pending
	 * spinner.
	 */
	private void startRefreshSpinner()
  	{
  		if (refreshMenuItem != null)
  		{
  			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
  			startProgressWhenReady = false;
  		}
  		else
  		{
  			// The options menu hasn't been created yet, so start it once it is.
  			startProgressWhenReady = true;
  		}
  	}

  	
  	/**
  	 * Collapses the spinner and clears the deferred start, so a menu created later does not
  	 * restart it.
  	 */
  	void stopRefreshSpinner()
  	{
  		if (refreshMenuItem != null)
  			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

  		startProgressWhenReady = false;
  	}

  	
  	/** The track info dialog opens scrolled to the top, as the inline lookups leave it. */
  	void resetTrackInfo()
  	{
  		trackInfoScrollY = 0;
  	}

  	
	/**
	 * With a true argument and this playlist in service, the pause button is shown and play is
	 * hidden. In every other case play is shown and pause is hidden. Callers pass isPlaying() or
	 * true for the Preparing and Playing states, so a paused or stopped service shows play.
	 */
	private void updatePlayPauseButtons(boolean qualificationAlreadyApplied)
	{
		// The parameter name aside, the value is only a boolean gate: false always leads to the
		// play button, whatever the service runs.
		boolean isCurrentPlaylist = qualificationAlreadyApplied && this.isCurrentPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * statusText is updated even when the title view is not found, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}
	
	/**
	 * Cached title view. playTrack and onStop set it to null, and updatePlaybackUi treats null as
	 * the cue to refill the title from the service.
	 */
	private TextView trackTitleView;
	
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
	
    

	/**
	 * Used directly by the download, cancel, rewind and delete context actions and by
	 * CacheSyncTask. When it is null, download and delete fall back to starting AudioCacheService
	 * with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheLoadTask cacheSession;
	
	/**
	 * On connect, the service is taken from the binder's reference and switched to this screen's
	 * own cache file. On disconnect, only the flag and the session are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder rawService)
		{
			ServiceBinder binder = (ServiceBinder)rawService;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio265932_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	/**
	 * Selects the index in the playlist, hands the whole playlist to the service and sends its
	 * play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or
	 * the service reference is still null. recyclerView is used without a null check.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
    		playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	  	AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
	    	audioService.setPlaylist(playlist);
	    	audioService.startIndex = 0;
			audioService.setAutoPlay(false);
	    	Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	playTrackIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", index);
	    	startService(playTrackIntent);
	    	
	    	// Dropping the cached view makes updatePlaybackUi fetch the new track's title from the
	    	// service.
	    	trackTitleView = null;
	    	
	    	// When not yet bound, the method binds with the play intent and leaves the UI refresh
	    	// to onServiceConnected. bindRequested stops onStart from binding a second time
	    	// meanwhile.
	    	if (!serviceBound)
	    	{
	    		bindRequested = true;
	    		bindService(playTrackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else
	    	{
	    		updatePlaybackUi();
	    	}
		}
	}
	

	/**
	 * Holds the next visibility for the blink callback, which flips it after every tick. The
	 * current-time label therefore alternates between visible and invisible while the blinker
	 * runs.
	 */
	private boolean blinkVisible = false; 
	/**
	 * The Runnable is the blink action. The Paused state starts the controller, and the other
	 * handled states stop it and force the label visible.
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	
	/**
	 * Registered in onStart for the audio service's broadcasts. Every broadcast is ignored unless
	 * the service runs this playlist, so another screen's playback never touches this UI.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (isCurrentPlaylistPlaying())
			{
        		if ("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(action))
				{
					String stateExtra = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
					// valueOf throws on a null or unknown state string. Each handled state sets
					// the buttons, seek bar, time text and blinker together, and the list is
					// redrawn afterwards.
					switch (AudioService.PlaybackState.valueOf(stateExtra))
					{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// The seek bar is looked up again here because onStop clears the cached field.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// A stopped player keeps the "no track" text but blanks any other title.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
    				case Playing:
    					updatePlaybackUi();
    					updatePlayPauseButtons(true);
  	        			if (blinker != null && currentTimeView != null)
	        			{
	        				blinker.stop();
	        				currentTimeView.setVisibility(View.VISIBLE);
	        			}
        				break;
    				case Paused:
    					// Paused is the only state that starts the blinker; the other handled
    					// states stop it.
    					updatePlayPauseButtons(false);
    	    			if (blinker != null)
    	    				blinker.start();
    	    			break;
    				default:
    					break;
					}
					
					// The rows are redrawn after every state change, so the playing row's look
					// follows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
        		else if ("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position uses the same units as the seek bar maximum, which
						// updatePlaybackUi sets from getDuration(). TimeFormatter turns it into
						// the time label.
						int position = intent.getIntExtra("com.mivorio.dev540217.app748421.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
        		else if ("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. If the service is stopped and the
					// current title is something else, the incoming text is replaced by "", so a
					// stopped player shows a blank title.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
	        		else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if (!"com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app748421.broadcast.ERROR".equals(action))
				{
					// Of the remaining actions only ERROR changes the UI, by showing the message
					// as the title. TRACK_CHANGED broadcasts do nothing here.
					String error = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}
	

	/**
	 * Runs after bindService succeeds. It stores the service, refreshes the UI and restarts the
	 * blinker for a paused service, then reconciles the playlists. Last, the icons show the
	 * persisted modes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder rawService)
		{
			ServiceBinder binder = (ServiceBinder)rawService;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			
			// The UI refresh above does not start the blinker, so a paused service starts it here.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			
			// Set the playlist on the service if there's either no playlist, or use the service's
			// instance when it is the same playlist.
			if (playlist != null && audioService != null)
	        {
	          	Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist. If the service already runs the same
				// playlist, this screen adopts the service's instance, so both share one current
				// index and playback state, and the adapter is switched to it.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
	        	// A pending refresh plays track 0 only here, once the service is available, and is
	        	// then cleared.
	        	if (pendingRefresh)
	        	{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Apply the shuffle and repeat mode settings.
    		updateShuffleIcon(loadShuffleMode());
			// The persisted modes are used instead of the service playlist's fields, so the icons
			// follow the user's last choice.
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	
	/**
	 * The seek bar is looked up again each time because onStop sets the field to null. When this
	 * playlist is in service, the bar is enabled, its maximum becomes the duration and position
	 * and times are restored; otherwise it is disabled.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getTrackTitle());
					// getPosition() returns -1 when there is no position, and the bar and label
					// then show 0 and "0:00". The total time uses the same -1 rule.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A posted progressUpdater reposts itself every second while playing, so this
					// one post starts the periodic refresh.
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					
					// Start the updater task if audio playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Seek when the user drags the bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only while this playlist is in service.
							// Progress changes made from code, such as the broadcast updates, pass
							// fromUser false and are ignored.
							if (fromUser && audioService != null)
							{
								if (isCurrentPlaylistPlaying())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				
				// isPlaying() serves as the gate, so a paused track shows the play button.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	
	// Updates the progress display once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
    	// Reposts itself with postDelayed while the service plays. The loop ends by itself when
    	// playback stops or when onStop sets seekBar to null.
    	@Override
		public void run()
    	{
    		if (audioService != null)
    		{
    			if (seekBar != null)
    			{
    				int position = audioService.getPosition();
    				if (position != -1)
    				{
    					seekBar.setProgress(position);
    					setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else
    				{
    					seekBar.setProgress(position);
						setCurrentTimeText("0:00");
    				}
    				
    				// Call postDelayed() on seekBar again, if we're still playing.
    				if (audioService.isPlaying())
    					seekBar.postDelayed(progressUpdater, 1000);
    			}
    		}
    	}
    };
	
	
	
	/* MivorioActivity overrides. */

	@Override
    protected boolean getHandleCustomWindowColor()
    {
    	// Returns false to the base class's custom window color check.
    	return false;
    }

	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    
    @Override
    protected boolean isParentReachable()
    {
    	return parentHelper.isReachable(this, "material");
    }

    
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// The type and title passed to the base class's analytics hooks: a fixed "Audio" and the
		// localized screen title.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio265932_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
    	return enabled;
	}

	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	
	@Override
	protected void setContentView()
	{
		// Inflates the main layout only. The music controls are inflated later from a ViewStub in
		// onCreate.
		setContentView(R.layout.audio_main);
	}
	
	
	@Override
	public void onBackPressed()
    {
		super.onBackPressed();
    }

	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 means there is no swatch color, so the controls bar keeps its
		// background. A foreground of -1 makes applyThemeColors fall back to the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	
	@Override
	protected void onUserLeaveHint()
	{
	}

	
	// Gives the loaded playlist to the service, keeping the current track if the service plays it.
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Needs both a service and a new playlist. If the service holds a different playlist, the
		// method returns without attaching anything. If it holds the same one, the current track
		// is carried into newPlaylist and the service's playback state is copied before the
		// service gets newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
        	Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
        	{
        		Playlist.prepare();

        		// The check uses the activity's playlist field. The receivers have already
        		// assigned newPlaylist to that field before calling, so it normally compares the
        		// service copy with the new one.
        		if (!servicePlaylist.matches(playlist))
        		{
        			if (!servicePlaylist.isSamePlaylist(newPlaylist))
        				return;

    	            // The service's index is kept only if that slot still holds the service's
    	            // current item. For example, index 2 pointing at item X keeps 2. If X has
    	            // moved or the index is -1, X is looked up in newPlaylist, first as an item
    	            // and then by URL, and -1 means not found.
    	            int currentIndex = servicePlaylist.getCurrentIndex();
    	            if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
    	            {
    	    			AudioItem currentItem = audioService.getCurrentItem();
    	    			if (currentItem != null)
    	    			{
    	    				currentIndex = newPlaylist.indexOf(currentItem);
    	    				if (currentIndex == -1)
    	    					currentIndex = newPlaylist.indexOf(currentItem.url);
    	    			}
    	    			else
    	    			{
    	    				currentIndex = -1;
    	    			}
    	            }
    	            
    	            if (newPlaylist.isValidIndex(currentIndex))
    	            	newPlaylist.setCurrentIndex(currentIndex);
        		}

        		// The playback state is copied even when the track lookup found nothing, so the
        		// list can still show the service's state.
        		newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
	    	audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	
	/**
	 * Receives the manager's broadcasts. LOADED adopts the loaded playlist and saves it back.
	 * NOT_LOADED falls back to expanding. EXPANDED adopts the result without saving and stops the
	 * spinner. ERROR stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service gets the loaded playlist only if it has none or already runs this one.
				boolean isNew = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
		  		// isNew is computed before playlist is replaced, so it compares the service with
		  		// the previous local playlist; a service with no playlist also counts. Both modes
		  		// are read before the swap so user choices override whatever the file stored.
		  		Playlist.RepeatMode repeatMode = loadRepeatMode();
		  		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		  		
				// The manager's static slot holds the playlist. Null means nothing was handed
				// over, and the broadcast then changes nothing.
				Playlist loadedPlaylist = Audio265932_PlaylistManager.getLoadedPlaylist();
				
				// Use the loaded playlist.
				if (loadedPlaylist != null)
				{
					// The modes are restored before attachPlaylistToService, so the service gets
					// the user's current shuffle and repeat choice.
					playlist = loadedPlaylist;
					
					// Restore the modes, which may have been set from user selections.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					setupRecyclerView();
		    		updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
    				
		        	// Save this playlist.
		    		savePlaylist();
		    		// isNew can only be true with a non-null audioService, so the calls below
		    		// cannot hit a null service.
		    		if (isNew)
		    		{
				    	audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
		    		}
		    		
		    		updatePlaybackUi();
		    		
		    		// The blinker is started for a paused service of this playlist after the UI
		    		// refresh.
		    		if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
		    		{
		    			if (blinker != null)
		    				blinker.start();
		    		}
				}
			}
			else if ("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
      			// The saved copy could not be used, so the playlist is rebuilt from resources;
      			// expandPlaylist also starts the spinner.
      			expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
  			{
				// The service gets the loaded playlist only if it has none or already runs this one.
				boolean isNew = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

		  		// Mirrors the LOADED branch except that savePlaylist is not called: the expand
		  		// intent already set SAVE_AFTER_EXPANDING.
		  		Playlist.RepeatMode repeatMode = loadRepeatMode();
		  		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

	  			// Read from the same static slot that expandPlaylist filled before starting the
	  			// service.
	  			Playlist loadedPlaylist = Audio265932_PlaylistManager.getLoadedPlaylist();
	  			
	  			// Use the loaded playlist.
	  			if (loadedPlaylist != null)
				{
	  				playlist = loadedPlaylist;

					// Restore the modes, which may have been set from user selections.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylistToService(playlist);
					setupRecyclerView();
		    		updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
    				
		    		if (isNew)
		    		{
				    	audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
		    		}
				}

				// Stop the progress spinner.
	  			stopRefreshSpinner();
  			}
			else if (!"com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.ERROR".equals(action))
			{
          		String statusText = intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
          		if (statusText != null)
          		{
          			// PlaylistStatus.valueOf throws on an unknown status name. Only
          			// ERROR_EXPANDING has an effect.
          			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          			switch (status)
          			{
          			case ERROR_EXPANDING:
          				// Stop the progress spinner.
          				stopRefreshSpinner();
          				break;
          			default:
          				break;
          			}
          		}
			}
		}
	}
	
	
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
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


	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	
  	
    /**
     * These stay null while unregistered. onStart registers a receiver only when its field is
     * null, and onStop unregisters it and sets the field back to null, so each receiver is
     * registered at most once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

    
	/**
	 * Rebinds to AudioService and registers the three receivers. It runs on every return to the
	 * foreground, because onStop undoes both.
	 */
	@Override
	protected void onStart()
  	{
			super.onStart();
			
			playerType = PodcastPreferences.getPlayerType(this);

	    	// bindRequested is set before bindService, so a second onStart or a playTrack call
	    	// made before the connection arrives does not bind again.
	    	if (!serviceBound && !bindRequested)
	    	{
	    		// Allow only one pending bind request.
	    		bindRequested = true;
	
			  	Intent startIntent = new Intent("com.mivorio.dev540217.app748421.audio.action.START", null, this, AudioService.class);
			  	startIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
			  	bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		

    	if (audioReceiver == null)
    	{
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app748421.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app748421.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app748421.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app748421.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	// Start monitoring audio service events.
	    	audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null)
	    		registerReceiver(audioReceiver, filter);
		}
		
		
		if (ringtoneReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev540217.app748421.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	// Start monitoring ringtone service events.
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null)
	    		registerReceiver(ringtoneReceiver, filter);
		}
		
		
		if (playlistReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	// Start monitoring playlist manager events.
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null)
	    		registerReceiver(playlistReceiver, filter);
		}
		
		
    	// Runs before the connection arrives, so the seek bar is usually disabled here.
    	// onServiceConnected repeats the refresh with the live service.
    	updatePlaybackUi();
  	}

	
	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters every receiver
	 * and drops cached views. Because all of these are undone here, onStart can rebuild them from
	 * scratch.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
  			// The save is skipped while the manager is still saving or expanding.
  			if (!Audio265932_PlaylistManager.isSavingOrExpanding(this))
      			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || bindRequested)
		{
			// A connection only requested is still registered with bindService, so it is unbound
			// too. Clearing both flags lets the next onStart bind again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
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
		
		// Nulling seekBar ends any running progressUpdater loop at its next tick, and both views
		// are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		// Stop the progress spinner.
		stopRefreshSpinner();
	}
    
	
	/**
	 * URL of the last live stream whose metadata lookup returned nothing. It is saved under the
	 * "LastBad7Html" key, and isNewHtml uses it to skip asking again for that same URL.
	 */
	volatile String lastBadHtml;
	
	
  	/**
  	 * True for any non-null URL other than the remembered one. A null URL is never new, so it gets
  	 * empty info instead of a lookup.
  	 */
  	private boolean isNewHtml(String html)
  	{
  		return html != null && !html.equals(lastBadHtml);
  	}

	
	/**
	 * True while the track info dialog is open. Its OK and cancel paths clear it, and it survives
	 * recreation through instance state.
	 */
	boolean showingTrackInfo;

	
	/**
	 * Order matters. The controls stub is inflated and the buttons wired, then the RecyclerView
	 * and its layout manager are set up before any setupRecyclerView call, then saved state is
	 * restored. After that the method chooses between waiting for a busy manager, loading the
	 * saved JSON, or building from resources.
	 */
	@Override
  	public void onCreate(Bundle savedInstanceState)
    {
   		super.onCreate(savedInstanceState);
   		
   		// Activity title.
   		setToolbarTitle(R.string.Audio265932_activity_title);
   		
        // The stub is replaced by the music_controls layout, and the controls are hidden if
        // inflation returns nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
        	controls.setLayoutResource(R.layout.music_controls);
        	// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
        	// stub's id.
        	controls.setInflatedId(View.NO_ID);
        	View inflated = controls.inflate();
        	if (inflated == null)
        	{
       			controls.setVisibility(View.GONE);
        	}
        }

        // Setup the music controls.
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
			
        if (pauseButton == null)
          	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

        ImageButton mbutton = (ImageButton)findViewById(R.id.prev);
        if (mbutton != null)
        	mbutton.setOnClickListener(this);
			
        mbutton = (ImageButton)findViewById(R.id.next);
        if (mbutton != null)
        	mbutton.setOnClickListener(this);
			
        mbutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (mbutton != null)
        	mbutton.setOnClickListener(this);
			
        mbutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (mbutton != null)
        	mbutton.setOnClickListener(this);
			
	    // RecyclerView.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Used without a null check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

   		// Set the layout manager.
   		layoutManager = new LinearLayoutManager(this);
   		recyclerView.setLayoutManager(layoutManager);

        // Starts false on a fresh start. It turns true only when restored state shows a lookup
        // running or the info dialog open.
        boolean gettingTrackInfo = false;
 		if (savedInstanceState != null)
		{
 	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
  			// The key must stay "LastBad7Html", the same string onSaveInstanceState writes.
  			lastBadHtml = savedInstanceState.getString("LastBad7Html");
  			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
    		
  	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
  	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
  	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
  	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
  	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
  	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
  	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
  	    	
   	    	// Reapplies the restored title so the header shows the same text after rotation.
   	    	statusText = savedInstanceState.getString("StatusText");
 	    	if (statusText != null)
 	    		setTrackTitle(statusText);
 	    	
  	    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
 	    		
        // A recreated activity never auto-plays track 0 on its own.
        pendingRefresh = false;
  		// If the manager is already loading or expanding, this screen starts no new request and
  		// waits for that run's broadcast. Only an expansion shows the spinner.
  		if (Audio265932_PlaylistManager.isLoadingOrExpanding(this))
  		{
  			// The playlist manager is already working; wait for its broadcast.
  			if (savedInstanceState == null)
  			{
    	      	// On a fresh start these flags are not in saved state, so they are computed from
    	      	// the resource arrays.
    	      	needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio265932_track_types, R.array.Audio265932_track_files);
  			}
      		if (Audio265932_PlaylistManager.isExpanding(this))
          		startRefreshSpinner();
  		}
      	
  		else if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio265932_track_types, R.array.Audio265932_track_files))
    	{
    		// Only expandable playlists get a refresh menu item, and the condition above also
    		// records playlistExpandable for onStop and onRestart.
    		needRefresh = true;
    		
    		// Reload regardless of age when track info is being shown or fetched.
    		long maxAge = 24 * 60 * 60 * 1000;
    		// The default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
    		if (showingTrackInfo || gettingTrackInfo)
    			maxAge = 0;
      		loadPlaylist(maxAge);
		}
      	
    	else
    	{
      		// Just expand the table from the resources.
      		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      		expander.path = "Audio265932/playlist_748421_540217_265932";
      		// Unlike expandPlaylist, the resource arrays are attached to the expander here, and
      		// the playlist is built synchronously with no manager service.
      		expander = expander.withResources(this, R.array.Audio265932_track_files, R.array.Audio265932_track_titles, R.array.Audio265932_track_descriptions, R.array.Audio265932_track_types);
      		expander.expandMode = Playlist.PlaylistSource.AUTOMATIC;
      		expander.shuffleMode = loadShuffleMode();
      		expander.repeatMode = loadRepeatMode();
      		expander.className = getClass().getName();
      		// Resource-built playlists are ready at once, so the list is shown without waiting for
      		// a broadcast.
      		this.playlist = expander.build();
      		
    		// Setup the recycler view.
      		setupRecyclerView();
   		}
   		

	  	// Volume keys on this screen adjust the music stream instead of the ringer.
	  	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	  	
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    if (display != null)
        {
      		displayRotation = display.getRotation();
		}

		// -1 resolves the colors from the toolbar theme; onToolbarSwatchReady may replace them
		// later.
		applyThemeColors(-1);
  	}

	
    private int displayRotation = -1;

    
  	/**
  	 * Text shown by the track info dialog. showTrackInfo fills it and onSaveInstanceState keeps
  	 * it, so a recreated dialog shows the same content and scroll offset.
  	 */
  	int trackInfoScrollY;
  	String trackInfoTitle;
  	String trackInfoAlbum;
  	String trackInfoArtist;
  	String trackInfoYear;
  	String trackInfoShoutcast;
  	String trackInfoDescription;
  	/**
  	 * The item whose info lookup is running. It survives recreation, so preparing the progress
  	 * dialog again starts a new lookup.
  	 */
  	AudioItem pendingTrackInfoItem;
  	/**
  	 * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
  	 * destroyed.
  	 */
  	TrackInfoTask trackInfoTask;

	
	/**
	 * The lookup callbacks call this method. It clears the lookup state, then posts to the main
	 * thread: removes the progress dialog, builds the texts and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
 	{
 		trackInfoTask = null;
 		pendingTrackInfoItem = null;
 		if (handler != null)
 		{
	    	handler.post(new Runnable()
	    	{
	    		@Override
	    		public void run()
	    		{
	     			// removeDialog discards the progress dialog instead of only hiding it, so the
	     			// next showDialog(3) creates a new one and starts a fresh lookup.
	     			removeDialog(3);
	     			
	       			String nl = System.getProperty("line.separator");
	
	     			if (info != null && info != TrackInfo2.empty())
	     			{
	     	  			// A non-empty song title is appended after a blank line. For example, item
	     	  			// "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
	     	  			if (info.getSongTitle().length() > 0)
	     	  			{
	    	  	  			trackInfoTitle = item.title + nl + nl + info.getSongTitle();
	     	  			}
	     	  			else
	     	  			{
	     	  			  	trackInfoTitle = item.title;
	     	  			}
	    	  	  		
	     	  		  	// Online status, listener counts, peak, maximum and bitrate each go on
	     	  		  	// their own line, joined with the platform line separator.
	     	  		  	trackInfoShoutcast =
	     	  		  		(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
	    	  	  			getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
	    	  	  			getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
	    	  	  			getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
	    	  	  			getString(R.string.metadata_bitrate, info.bitrate);
	     			}
	     			else
	     			{
	     	  		  	trackInfoTitle = item.title;
	     	  		  	trackInfoShoutcast = "";
	     			}
	     			
	     	  		// Artist, album and year are always blanked here, so the dialog shows only the
	     	  		// title, the Shoutcast block and the description.
	     	  		trackInfoArtist = "";
	     	  		trackInfoAlbum = "";
	     	  		trackInfoYear = "";
	     	  		trackInfoDescription = item.description;
	     	  		trackInfoScrollY = 0;
	
	     	  		showingTrackInfo = true;
	     	  		// showDialog creates dialog 2 once through onCreateDialog and calls
	     	  		// onPrepareDialog on each show, which copies these fields into the views.
	     	  		Audio265932.this.showDialog(2);
	     	  		
	       			if (item.source.isLive() && isNewHtml(item.url) && (info == null || info == TrackInfo2.empty()))
	       			{
	       				// A live URL that produced no metadata is remembered, so the next request
	       				// shows empty info without another lookup.
	       				lastBadHtml = item.url;
	       			}
	     		}
	  	  	});
 		}
	}
 	
    
    /**
     * Dialog 2 wraps the inflated info view and keeps a reference to it in trackInfoView. Dialog 3
     * is an indeterminate progress dialog that stops the lookup when cancelled. Other ids go to
     * the base class.
     */
    @Override
 	protected Dialog onCreateDialog(final int id)
    {
    	Dialog dialog = null;
    	
    	switch (id)
    	{
        case 2:
        	// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
        	// scroll position.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	dialog = new android.support.v7.app.AlertDialog.Builder(this)
        		.setCancelable(true)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which)
        			{
        				showingTrackInfo = false;
        			}
        		})
        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog)
        			{
        				showingTrackInfo = false;
        			}
        		})
        		.create();
    		break;
        	
        case 3:
  			ProgressDialog progressDialog = new ProgressDialog(this);
  			dialog = progressDialog;
  			progressDialog.setMessage(getString(R.string.getting_track_info));
  			progressDialog.setIndeterminate(true);
  			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
  				@Override
  				public void onCancel(DialogInterface dialog)
  				{
      	    		// Acts only while a lookup exists. Removing the dialog means the next request
      	    		// builds a new one.
      	    		if (trackInfoTask != null)
      	    		{
      	    			trackInfoTask.cancel(true);
      	    			trackInfoTask = null;
      	    			pendingTrackInfoItem = null;
      	    			removeDialog(3);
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
     * Besides the lookup and dialog flags, this saves the dialog texts, the spinner and refresh
     * flags and the title, which onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
    	super.onSaveInstanceState(bundle);
    	
  	  	if (pendingTrackInfoItem != null)
  	  		bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	bundle.putString("LastBad7Html", lastBadHtml);
    	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The live scroll offset is captured only while the dialog is showing. Otherwise
    	// trackInfoScrollY keeps its last value and is not written.
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			trackInfoScrollY = scrollView.getScrollY();
    			bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}

  	  	bundle.putString("TrackInfoTitle", trackInfoTitle);
  	  	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
  	  	bundle.putString("TrackInfoArtist", trackInfoArtist);
  	  	bundle.putString("TrackInfoYear", trackInfoYear);
  	  	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
  	  	bundle.putString("TrackInfoDescription", trackInfoDescription);

  	  	bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	  	bundle.putBoolean("NeedRefreshAction", needRefresh);
	  	bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
	  	
  	  	bundle.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
    	super.onRestoreInstanceState(bundle);
    }


    @Override
    protected void onResume()
    {
    	super.onResume();
    }


    /**
     * Runs only for expandable playlists. A manager status of EXPANDED triggers a fresh expansion
     * and SAVED a load with a one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	if (playlistExpandable)
    	{
    		AdManager.resume();
    		PlaylistStatus status = Audio265932_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    			expandPlaylist();
    		else if (status == PlaylistStatus.SAVED)
    			loadPlaylist(86400000L);
    	}
    }


    /**
     * Marks that the instance is kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    /**
     * Decides whether the refresh menu item exists. It is true for expandable playlists and
     * restored from instance state.
     */
    private boolean needRefresh;
	/**
	 * Set when the spinner was requested before the menu existed. onCreateOptionsMenu then starts
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until the menu is created, and also when the refresh item was removed. The spinner
	 * methods then only set or clear the deferred flag.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Cancelled with interruption in onStop and set to null.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean playlistExpandable;
    

    /**
     * The share item is forced into the action bar with its icon when shareVisible is set, and
     * removed otherwise. The refresh item is kept only when needRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
       	MenuInflater menuInflater = getMenuInflater();

       	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
       	
    	if (shareVisible)
      	{
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null)
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (item != null)
    			{
    				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				item.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
      	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	 
      	if (needRefresh)
      	{
	      	refreshMenuItem = menu.findItem(R.id.refresh);
  			// If expandPlaylist ran before the menu existed, the spinner starts now that the item
  			// is available.
  			if (this.startProgressWhenReady)
  				startRefreshSpinner();
      	}
      	else
      	{
      		refreshMenuItem = null;
      		menu.removeItem(R.id.refresh);
      	}

      	return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    
    /**
     * The item id carries the track position and the group id picks the action, matching the ids
     * given in onCreateItemContextMenu. A recognized group returns true, an unknown group returns
     * the base class result, and an item id of -1 goes straight to the base class.
     */
    @Override
   	public boolean onContextItemSelected(MenuItem item)
   	{
    	boolean handled;
    	
		final int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			// Test for the context menu item type.
			switch (item.getGroupId())
			{
			// When settings can already be written, the flow goes straight to the
			// storage-permission step. Otherwise the system settings screen comes first, and
			// onActivityResult continues the request.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(SET_RINGTONE, trackIndex); 
					}
					else
					{
						requestWriteSettings(SET_RINGTONE, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(SET_NOTIFICATION_SOUND, trackIndex); 
					}
					else
					{
						requestWriteSettings(SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(SET_ALARM_SOUND, trackIndex); 
					}
					else
					{
						requestWriteSettings(SET_ALARM_SOUND, trackIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;
					AudioItem playTrack = null;

					if (playlist != null)
					{
						playTrack = playlist.getItem(trackIndex);
						if (playTrack != null)
						{
							// An empty description falls back to the default app text wrapped in
							// listening_to, so the share never sends empty text.
							String listeningTo = describeTrack(playTrack); 
							if (listeningTo.length() == 0)
							{
								String appText = ShareTextHelper.getDefaultText(Audio265932.this, brandingId);
								listeningTo = getString(R.string.listening_to, appText);
							}
							
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
					    	intent.putExtra("android.intent.extra.TEXT", listeningTo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						playlistItem.source.isLive(); 
						// Recorded before showDialog(3), because onPrepareDialog starts the lookup
						// for this item.
						pendingTrackInfoItem = playlistItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					// Only downloadable, non-live items are fetched. The bound service is called
					// directly. Otherwise an intent with the same URL starts AudioCacheService,
					// with AUTOPLAY true for group 11 and false for group 12.
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive())
					{
			    		if (Audio265932.this.cacheService != null)
						{
							Audio265932.this.cacheService.download(playlistItem.url, false, true);
						}
						else
						{
					    	Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", playlistItem.url);
					    	intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", true);
					    	startService(intent);
						}
						
					    getEventName();
					    getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive())
					{
			    		if (Audio265932.this.cacheService != null)
						{
							Audio265932.this.cacheService.download(playlistItem.url, false, false);
						}
						else
						{
					    	Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", playlistItem.url);
					    	intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
					    	startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						cacheService.cancelDownload(playlistItem.url);
					}
				}
				break;
			case 14:
				playTrack(trackIndex);
    		    getEventName();
    		    getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(trackIndex);
    		    getEventName();
    		    getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service runs. Other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
	            	audioService.startIndex = 0;
			    	audioService.setAutoPlay(false);
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
	            	audioService.startIndex = 0;
			    	audioService.setAutoPlay(false);

			    	// Stop playback.
				  	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				  	startService(stopIntent);
				}
				break;
			case 18:
    			// The cached position is reset to 0, the start of the track.
    			int bottomIndex = 0;
    			boolean hit = false;
				if (audioService != null && playlist != null)
    			{
    				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
    				{
	                	audioService.startIndex = 0;
				    	audioService.setAutoPlay(false);
				    	
				    	// Rewind the current track and its cached position.
				    	audioService.seekTo(0);
				    	// For the current track, the player seeks to 0 and the cached position is
				    	// also reset, so both agree.
				    	if (this.cacheService != null)
				    		cacheService.setPosition(playlist.getUrl(trackIndex), bottomIndex);
				    	hit = true;
    				}
    				else if (cacheService != null)
    				{
				    	// For any other track only the cached position is reset, which needs the
				    	// bound cache service; hit stays false without it.
				    	cacheService.setPosition(playlist.getUrl(trackIndex), bottomIndex);
				    	hit = true;
    				}

    				if (hit)
    				{
    		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		    		if (adapter != null)
    		    			adapter.notifyDataSetChanged();
    				}
    			}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(playlistItem.url);
						}
						else
						{
					    	Intent intent = new Intent("com.mivorio.dev540217.app748421.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", playlistItem.url);
					    	startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the base class result directly and skip handled = true.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

    
    /**
     * Cancels a running lookup and drops the pending item and the service reference. The binding
     * itself was already undone in onStop.
     */
    @Override
  	protected void onDestroy()
    {
    	super.onDestroy();

   		if (trackInfoTask != null)
   		{
   			trackInfoTask.cancel(true);
   			trackInfoTask = null;
   		}
   		
   		pendingTrackInfoItem = null;
   		
   		audioService = null;
    }
    

    /**
     * Called on return from the write-settings screen. If writing is now allowed and a request is
     * pending, the flow moves on to the storage-permission step; otherwise the pending pair is
     * cleared. The base class is always called afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
  	{
  		if (requestCode == MANAGE_WRITE_SETTINGS)
  		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
			}
			else
			{
		         pendingSoundType = -1;
		         pendingTrackIndex = -1;
			}
  		}

  		super.onActivityResult(requestCode, resultCode, data);
  	}


    /**
     * The request code is the sound type set by setSoundWithPermission, and the track comes from
     * pendingTrackIndex. A grant starts setting the sound, and a denial or empty result does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    	case SET_RINGTONE:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    		break;
    	case SET_NOTIFICATION_SOUND:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    		break;
    	case SET_ALARM_SOUND:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    		break;
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
    	// The pending pair is cleared for every request code, including ones passed on to the base
    	// class.
    	pendingSoundType = -1;
    	pendingTrackIndex = -1;
    }
	

    /**
     * Checks the radio entries that match the persisted modes each time the menu is about to show.
     * Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
   	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null)
    	{
    		SubMenu submenu = menuItem.getSubMenu();
    		if (submenu != null)
    		{
    			Playlist.ShuffleMode mode = loadShuffleMode();
    			menuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (menuItem != null)
    				menuItem.setChecked(true);
    		}
    	}
    	
    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null)
    	{
    		SubMenu submenu = menuItem.getSubMenu();
    		if (submenu != null)
    		{
    			int id = R.id.repeat_mode_off;
    			
       			Playlist.RepeatMode mode = loadRepeatMode();
   				switch (mode)
   				{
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
   	   			menuItem = submenu.findItem(id);
    			if (menuItem != null)
    				menuItem.setChecked(true);
    		}
    	}
    	
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * The result is wrapped in the listening_to string, or is empty when there is nothing to describe. Title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". With only an album "B" it gives "Song
	 * (B)". With no title, the URL is used without a showsUrl check, or an empty text if there is
	 * no URL.
	 */
	private String describeTrack(AudioItem track)
    {
		// Builds the text from title, artist, album and year, appends the URL when the item shows
		// it, and wraps the result in listening_to. The javadoc gives examples.
		String trackText;
		if (track != null)
		{
			trackText = track.title;
		   	if (trackText != null && trackText.length() > 0)
		   	{
			   	String trackArtist = track.artist;
			   	String trackAlbum = track.album;
			   	String trackYear = track.year;
			   	boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
			   	boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
			   	boolean haveYear = trackYear != null && trackYear.length() > 0;
			   	if (haveArtist || haveAlbum || haveYear)
			   	{
			   		// With artist "A", no album and year "1999", the artist branch gives "Song (A,
			   		// 1999)".
			   		String details = trackText + " (";
			   		
			   		// Artist, Album, Year
			   		if (haveArtist)
			   		{
			   			details += trackArtist;
			   			if (haveAlbum)
			   				details += ", " + trackAlbum;
		   				if (haveYear)
		   					details += ", " + trackYear;
		   			}
			   		// Album, Year
		   			else if (haveAlbum)
			   		{
		   				details += trackAlbum;
		   				if (haveYear)
		   					details += ", " + trackYear;
		   			}
			   		// Year
		   			else if (haveYear)
			   		{
		   				details += trackYear;
	   				}

		   			trackText = details + ")";
			   	}
		   		
	   			// The space is added only when text already exists. After a non-empty title it
	   			// always does, so the URL follows the details.
	   			if (track.showsUrl())
	   			{
	   				// Add a space between the track description and the track URL.
	   				if (trackText.length() > 0)
	   					trackText += " ";
	   				trackText += track.url;
   				}
		   	}
		   	else
		   	{
		   		// A missing or empty title falls back to the URL. A null or empty URL gives "",
		   		// and that stays empty below.
		   		String url = track.url;
		   		trackText = url != null && url.length() > 0 ? track.url : "";
    		}
		}
		else
		{
			trackText = "";
		}
		
		// Empty input returns "" unwrapped, so callers can detect it and use their own default
		// text.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
  	}
    

    /**
     * Play and pause and stop send service actions; stop is reached through the options menu. Prev
     * and next go to the service only when it runs this playlist, otherwise they move the local
     * selection. Shuffle toggles and repeat cycles through its modes.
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
    		    	audioService.setPlaylist(playlist);
    		    	audioService.startIndex = 0;
    		    	// The service first gets this playlist, and play then starts at the playlist's
    		    	// current index, or 0 when there is no playlist.
    		    	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		    	// Start at the item already selected, or the first item if there is no playlist.
    		    	int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
    		    	playIntent.putExtra("com.mivorio.dev540217.app748421.extra.TRACK_INDEX", trackIndex);
     		    	playIntent.putExtra("com.mivorio.dev540217.app748421.extra.PLAYER_TYPE", 0);
    		    	startService(playIntent);
    		    	
    		    	getEventName();
    				getActivityTitleForAnalytics();
    	    	}
 			}
 			else if (id == R.id.pause)
 			{
 				// If the pause button was pressed, then pause playback.
 				if (audioService != null)
 				{
 					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
 					startService(pauseIntent);
 				}
 			}
        	else if (id == R.id.stop)
 			{
 				// If the stop button was pressed, then stop playback.
 		        if (audioService != null)
    			{
 		        	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
 		        	startService(stopIntent);
    			}
 			}
        	else if (id == R.id.prev)
        	{
 				// If this playlist is in service, send the request there rather than going here.
 		    	if (isCurrentPlaylistPlaying())
	 			{
 		    		// While the service runs this playlist, it decides the previous track. Moving
 		    		// only the local playlist would leave the service on its old track.
 		    		Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
 		    		startService(prevIntent);
	 			}
 		    	else if (playlist != null)
 		    	{
 		    		// When this playlist is not in service, only the local selection moves and the
 		    		// rows are redrawn. Nothing starts playing.
 		    		playlist.previous();
 		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
 		    		if (adapter != null)
 		    			adapter.notifyDataSetChanged();
 		    	}
 		    	else
 		    	{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
 		    	}
 			}
 			else if (id == R.id.next)
 			{
 				// If this playlist is in service, send the request there rather than going here.
 		    	if (isCurrentPlaylistPlaying())
	 			{
 		    		Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
 		    		startService(nextIntent);
	 			}
 		    	else if (playlist != null)
 		    	{
 		    		playlist.advance(Playlist.AdvanceReason.MANUAL);
 		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
 		    		if (adapter != null)
 		    			adapter.notifyDataSetChanged();
 		    	}
 		    	else
 		    	{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
 		    	}
 		    }
        	else if (id == R.id.indicator_shuffle)
        	{
        		// The toggle reads the persisted mode, not the icon, so it stays correct after
        		// recreation.
        		if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
        		// Each tap moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
        		// with a toast naming the new mode.
        		Playlist.RepeatMode currentMode = loadRepeatMode();
        		switch (currentMode)
       			{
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
 		    }
 		}
 	}


  	/**
  	 * Walks the playlist off the main thread and brings cache entries in line with reality. It
  	 * clears downloaded flags, starts queued downloads and fixes playing marks, and reports
  	 * whether anything changed so onPostExecute redraws the list. The loops stop early once the
  	 * task is cancelled.
  	 */
  	final class CacheSyncTask extends AsyncTask
	{	  		
  		/**
  		 * Must be set before execute(). doInBackground reads this activity's playlist and services
  		 * through it.
  		 */
  		Audio265932 activity;
		  		
  		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
    		Playlist playlist = activity.playlist;
    		if (playlist != null && activity.cacheService != null)
    		{
	    		// Both settings are read once per run. Without the file check, foundIt stays
	    		// false, so a downloaded entry's flag is cleared; with it, only entries whose file
	    		// is missing are cleared.
	    		boolean deleteDownloadedFiles = CacheSettings.isDownloadCheckEnabled();
		    	boolean autoDownload = CacheSettings.isAutoDownloadEnabled(); 

   	  			// Set the state of the current track, since it may have been changed elsewhere.
   				if (activity.audioService != null)
   				{
   		    		boolean amCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
   		    		// When another playlist is in service, AudioItem.empty() is used as the
   		    		// current item. Every status change below needs amCurrentPlaylist together
   		    		// with amCurrentItem.
   		    		AudioItem currentItem = amCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

	    			int trackCount = playlist.size();

	    			for (int trackIndex=0; trackIndex<trackCount && !isCancelled(); ++trackIndex)
	    			{
	    				AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
			    			String url = track.url;
			    	  		boolean amCurrentItem = track.isSameTrack(currentItem);

				    		if (activity.cacheService.contains(url))
				    		{
				      			CacheItem cacheItem = activity.cacheService.getItem(url);
				      			if (cacheItem.downloaded)
				  				{
				  					// If there was no file for this, then flag it.
				      				boolean foundIt = false;
				      				if (deleteDownloadedFiles)
				      				{
					  					if (activity.cacheService != null && url != null && url.length() > 0)
					  					{
					  						String cachePath = activity.cacheService.getFilePath(url);
					  						File file = new File(cachePath);
					  						foundIt = file.exists();
					  					}
				      				}
				  					
				  					if (!foundIt)
				  					{
				      					activity.cacheService.setDownloaded(url, false);
				      							
				      					// And note that it should be redrawn later.
				      					changed = true;
				      				}
				  				}

	    						CacheItem.CacheState status = cacheItem.state;

				    			// With auto-download on, QUEUED entries for downloadable, non-live
				    			// tracks begin downloading.
				    			if (autoDownload && status == CacheItem.CacheState.QUEUED)
				    			{
					    	    	if (track.isDownloadable() && !track.source.isLive())
					    	    	{
					    	       		activity.cacheService.download(track.url, false, false);
					    	    	}
				    			}
				    			else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
				    			{
				    				// A PLAYING or STREAMING mark left on a track that is not the
				    				// service's current one is reset to STOPPED.
				    				if (!amCurrentPlaylist || !amCurrentItem)
				    				{
				    					activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
				      					changed = true;
				    				}
				    			}
				      		}
	    		    		
	    		    		// The service's current track gets STREAMING, PLAYING or PAUSED from
	    		    		// the live service state. A stopped current track keeps its cache
	    		    		// status.
	    		    		if (amCurrentPlaylist && amCurrentItem)
	    		    		{
	    		    			boolean playing = activity.audioService.isPlaying();
	    		    			if (playing)
	    		    			{
	    		    				if (activity.audioService.isStreaming())
	    		    				{
	    		    					activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
	    		    					changed = true;
	    		    				}
	    		    				else
	    		    				{
	    		    					activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
	    		    					changed = true;
	    		    				}
	    		    			}
	    		    			else if (activity.audioService.isPaused())
	    		    			{
	    		    				activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
	    		    				changed = true;
	    		    			}
	    		    		}
						}
	    			}
   				}

   				else
   				{
	    			// Make sure the downloaded flag of each cached item agrees with whether its file is present.
	    			int trackCount = playlist.size();
	    			for (int trackIndex=0; trackIndex<trackCount && !isCancelled(); ++trackIndex)
	    			{
	    				AudioItem track = playlist.getItem(trackIndex);
	    				if (track != null)
	    				{
			    			String url = track.url;
			    			if (activity.cacheService.contains(url))
			    			{
			      				CacheItem cacheItem = activity.cacheService.getItem(url);
			      				if (cacheItem.downloaded)
			  					{
			  						boolean foundIt = false;
			      					if (deleteDownloadedFiles)
			  						{
			  							if (activity.cacheService != null && url != null && url.length() > 0)
			  							{
			  								String cachePath = activity.cacheService.getFilePath(url);
			  								File file = new File(cachePath);
			  								foundIt = file.exists();
			  							}
			      					}
			  						
			  						if (!foundIt)
			  						{
			  							activity.cacheService.setDownloaded(url, false);
			      							
			  							// And note that it should be redrawn later.
			  							changed = true;
			  						}
			  					}
			      			}
	    				}
	    			}
   				}
    		}
			
			// Always returns a Boolean, so the cast and unboxing in onPostExecute are safe from
			// null.
			return new Boolean(changed);
		}
		
		
		@Override
		protected void onCancelled()
		{
		}


		@Override
		protected void onPostExecute(Object resultObject)
		{
			Boolean result = (Boolean)resultObject;
  			// The list is redrawn only if the run was not cancelled and something changed.
  			if (!isCancelled() && result && activity.recyclerView != null)
  			{
  	  	  		// Redraw the list.
  	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
  	    		if (adapter != null)
  	    			adapter.notifyDataSetChanged();
   			}
		}
	}

  
    
    /**
     * Menu entries that leave results false, including the two shuffle entries, are also passed to
     * the base class.
     */
    @Override
 	public boolean onOptionsItemSelected(MenuItem item)
 	{
    	boolean results = false;
    	
    	switch (item.getItemId())
    	{
    	// This entry only shows a toast.
    	case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		results = true;
    		break;
    		
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    		
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    		
    	case R.id.repeat_mode_off:
    		// Repeat entries act only when a local playlist exists. Otherwise the item falls
    		// through to the base class.
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
        		results = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		results = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		results = true;
    		}
    		break;
    		
    	case R.id.refresh:
	       	// The scroll position is saved first, so setupRecyclerView can restore it when the
	       	// expanded playlist arrives.
	       	saveListState();
    		expandPlaylist();
        	
        	getEventName();
    		getActivityTitleForAnalytics();
    		
        	results = true;
    		break;
    		
    	case R.id.share:
    		{
    			String trackText = "";
    			
    			// If a track is playing or was playing when stopped, then get that track from the
    			// service.
      			if (audioService != null && audioService.hasTrack())
      			{
       				// A service title equal to no_track, or empty, gives no title part. For
       				// example, title "Tune" gives listening_to wrapped around "Tune", with the URL
       				// appended after a space when the item shows it.
       				String itemTitle = audioService.getTrackTitle();
			   		trackText = itemTitle != null ? itemTitle : "";
			   		
			   		// If there was a now-playing title, then use that.
				   	if (trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
				   		trackText = getString(R.string.listening_to, itemTitle);
				   	else
				   		trackText = "";
				   	
				   	// Add the URL of this track, if any.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl())
					{
						if (trackText.length() > 0)
							trackText += " ";
						trackText += currentItem.url;
					}
      			}
      			
    			// Otherwise get the currently selected track, if any.
				else if (playlist != null)
				{
					// Without a service track, the playlist's selected item is described instead.
					// A current index of -1 leaves the text empty.
					int selectedPosition = playlist.getCurrentIndex();
					if (selectedPosition != -1)
					{
						AudioItem track = playlist.getCurrentItem();
						trackText = describeTrack(track);
					}
				}
				
				// Default to a reference to the app.
				if (trackText.length() == 0)
				{
					String appText = ShareTextHelper.getDefaultText(Audio265932.this, brandingId);
					trackText = getString(R.string.listening_to, appText);
				} 
			
				// The share always goes out as a plain-text SEND, since the default text above
				// guarantees a non-empty body.
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
		    	intent.putExtra("android.intent.extra.TEXT", trackText);
		    	startActivity(intent);

    			results = true;
    		}
    		break;

    	case R.id.stop:
  			if (audioService != null)
  			{
  				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
  				startService(stopIntent);
  			}
			
			results = true;
    		break;
    	}
    	
    	if (!results)
    		results = super.onOptionsItemSelected(item);
  
    	return results;
    }

    
    /**
     * Saves the list position each time the screen leaves the foreground, and resets the
     * retained-instance flag.
     */
    @Override
  	protected void onPause()
  	{
   		super.onPause();
 		retainingInstance = false;
   		saveListState();
  	}


 	/**
 	 * Content view of the info dialog. It is created in onCreateDialog and read by onPrepareDialog
 	 * and onSaveInstanceState.
 	 */
 	private View trackInfoView;

 	
    /**
     * For dialog 2, each section (artist, album, year, Shoutcast, description) shows its heading,
     * divider and text only when the text is non-empty, and hides all three otherwise. For dialog
     * 3, preparing the dialog starts the lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
     	super.onPrepareDialog(id, dialog);

     	if (id == 2)
     	{
     		if (showingTrackInfo && trackInfoView != null)
     		{
		    	// An empty or missing title shows the track_has_no_title text instead of a blank
		    	// line.
		    	TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			  	if (textView != null)
			  	{
			    	if (trackInfoTitle != null && trackInfoTitle.length() > 0)
			    		textView.setText(trackInfoTitle);
			    	else
			    		textView.setText(getString(R.string.track_has_no_title));
			    }
			  		
		    	View header = trackInfoView.findViewById(R.id.artist_heading);
			  	View line = trackInfoView.findViewById(R.id.artist_line);
			  	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			  	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			  	{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
			  	}
			  	else
			  	{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
			  	}
			  		
			   	header = trackInfoView.findViewById(R.id.album_heading);
			  	line = trackInfoView.findViewById(R.id.album_line);
			  	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			  	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			  	{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
			  	}
			  	else
			  	{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
			  	}
			  		
			   	header = trackInfoView.findViewById(R.id.year_heading);
			  	line = trackInfoView.findViewById(R.id.year_line);
			  	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			  	if (trackInfoYear != null && trackInfoYear.length() > 0)
			  	{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
			  	}
			  	else
			  	{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
			  	}
			  		
			   	header = trackInfoView.findViewById(R.id.shoutcast_heading);
			  	line = trackInfoView.findViewById(R.id.shoutcast_line);
			  	textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			  	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			  	{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
			  	}
			  	else
			  	{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
			  	}
			  		
			   	header = trackInfoView.findViewById(R.id.description_heading);
			  	line = trackInfoView.findViewById(R.id.description_line);
			  	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			  	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			  	{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is reapplied only when a description exists,
						// since that section is what makes the content scroll.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The post delays scrollTo until after layout. Before layout the
							// content has no height, and the scroll would have no effect.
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
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
			  	}
     		}
     	}
    	
    	else if (id == 3)
    	{
    		// Each showing of the progress dialog starts one lookup for this item. The task and
    		// pending item are cleared when the result reaches showTrackInfo.
    		final AudioItem audioItem = pendingTrackInfoItem;
    		if (audioItem != null)
    		{
    			// Live items are asked for stream metadata by MetadataTask, unless their URL
    			// already failed once. In that case empty info is shown at once.
    			if (audioItem.source.isLive())
    			{
    				if (isNewHtml(audioItem.url))
    				{
    					pendingTrackInfoItem = audioItem;
    					
    		        	TaskCallback<TrackInfo2> callback = new TaskCallback<TrackInfo2>()
                		{
                			@Override
                			public void onTaskComplete(TrackInfo2 trackInfo)
                			{
                				showTrackInfo(audioItem, trackInfo);
                			}
                		};
                		
                		MetadataTask metadataTask = new MetadataTask(callback);
                		trackInfoTask = metadataTask;
                		metadataTask.execute(new String[] { audioItem.url });
    				}
    				else
    				{
    					showTrackInfo(audioItem, TrackInfo2.empty());
    				}
    			}
    			else
    			{
    				// Non-live items read tags instead. The callback clears the lookup state and
    				// hands the tags to TrackInfoLoadedCallback.
    				pendingTrackInfoItem = audioItem;
    		        TaskCallback<AudioItem> callback = new TaskCallback<AudioItem>()
            		{
            			// The tags are shown by the screen's track info callback.
            			@Override
            			public void onTaskComplete(AudioItem tags)
            			{
            				trackInfoTask = null;
            				pendingTrackInfoItem = null;
            				new TrackInfoLoadedCallback(Audio265932.this, audioItem).onTaskComplete(tags);
            			}
            		};
            		
    				// Asset tracks are read through an asset file descriptor. Anything else goes
    				// to RemoteTrackInfoTask with the URL.
    				if (audioItem.isAsset())
    				{
    					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
    		    		trackInfoTask = assetTask;
			        	try
			        	{
	    			  		String path = audioItem.url;
	    			  		String folder = (playlist != null) ? playlist.folder : null;
	    			  		// The folder is prefixed when present. For example, folder "tracks"
	    			  		// and URL "a.mp3" give "tracks/a.mp3", while a null or empty folder
	    			  		// leaves the URL unchanged.
	    			  		path = folder != null && !"".equals(folder) ? folder + "/" + path : path;
	    			  		// openFd throws IOException when the asset is missing or cannot be
	    			  		// opened as a file descriptor. The catch then clears the lookup state
	    			  		// and shows the dialog with empty info.
	    			  		assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
			        	}
			        	catch (IOException ex)
			        	{
			        		ex.printStackTrace();
			        		
			               	trackInfoTask = null;
				        	pendingTrackInfoItem = null;
				        	
        					if (handler != null)
            				{
                				handler.post(new Runnable()
                      	  		{
                                	@Override
                                	public void run()
                                	{
                                		showTrackInfo(audioItem, TrackInfo2.empty());
                                	}
                           		});
            				}
			        	}
    				}
  					else
    				{
  						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
  						trackInfoTask = remoteTask;
  						remoteTask.execute(new String[] { audioItem.url });
    				}
    			}
    		}
			else if (handler != null)
    		{
				// No pending item remains, for example after recreation once a lookup has
				// finished, so the progress dialog is removed on a later pass of the main loop.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
    		}
    	}
    }
	
	
	/**
	 * Parks the current playlist in the manager's static slot, then starts the SAVE action with
	 * the shared file name. The PLAYLIST_SAVED broadcast that follows is ignored by the receiver.
	 */
	private void savePlaylist()
	{
      	Intent writeIntent = new Intent("com.mivorio.dev540217.app748421.Audio265932.PlaylistManager.action.SAVE", null, this, Audio265932_PlaylistManager.class);
      	writeIntent.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "Audio265932_playlist.json");
      	
      	// Pass the playlist through the manager, since it won't fit in the Intent.
      	Audio265932_PlaylistManager.setLoadedPlaylist(playlist);
      	
      	startService(writeIntent);
	}
  	
	
	/* Playlist adapter callbacks. */

    
    @Override
    public void onItemClick(int trackIndex)
    {
		// Negative positions are ignored; any other index goes to playTrack, which itself ignores
		// rows the adapter cannot return.
		if (trackIndex >= 0)
    	{
    		playTrack(trackIndex);
							    		
   		    getEventName();
   		    getActivityTitleForAnalytics();
    	}
   	}


	/**
	 * Builds the menu for one row. The row position becomes every entry's item id, and
	 * onContextItemSelected reads it back as the track index. The group id names the action.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
    	if (playlist != null && playlist.isValidIndex(position))
    	{
    		AudioItem audioItem = playlist.getItem(position);
    		if (audioItem != null)
    		{
    			menu.setHeaderTitle(audioItem.title);
    			// The track info entry (group 6) is added only when the row has an item; otherwise
    			// a generic header is used.
    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		
   			// The ringtone entry also needs telephony, which matches the check startSetRingtone
   			// makes later.
   			if (this.ringtoneAllowed && this.hasTelephony())
   			{
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
   			}
   			
   			if (this.notificationSoundAllowed)
   			{
    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
   			}
   			
   			if (this.alarmSoundAllowed)
   			{
    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
   			}
   			
   			if (this.shareAllowed)
   			{
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
   			}
    	}
    }
}
