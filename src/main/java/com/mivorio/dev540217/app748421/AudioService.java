package com.mivorio.dev540217.app748421;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: an asset under the playlist's folder, a remote file or a live
 * stream. The audio screens bind it to call it directly and start it with the actions its getters
 * return. It keeps the very Playlist object it is given, so a screen and the service share one
 * list. State, position, title, track changes and errors go out as broadcasts to this app only.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev540217.app748421.";
	private static final String ACTION_START = PREFIX + "audio.action.START";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";

	/** The track that START plays when autoplay is on. The screens reset it to 0. */
	public int startIndex;

	private boolean autoPlay;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private int playerType;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent == null) ? null : intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist == null ? 0 : playlist.getCurrentIndex()));
		}
		else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (ACTION_STOP.equals(action))
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
		else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			prepare(playlist.getCurrentItem());
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			playlist.previous();
			prepare(playlist.getCurrentItem());
		}
		else if (ACTION_START.equals(action) && autoPlay)
			play(startIndex);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	/** Resumes the paused current track, or starts the track at index. */
	private void play(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
			&& AudioItem.isSameItem(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		prepare(playlist.getItem(index));
	}

	private void prepare(AudioItem item)
	{
		if (item == null)
			return;
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
				player.setDataSource(item.url);
			send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			prepare(playlist.getCurrentItem());
		else
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail("MediaPlayer error " + what + ", " + extra);
		return true;
	}

	/** Stops, then reports the message, which the screens show as the title. */
	private void fail(String message)
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
			.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Keeps this very object: the screen that hands it over goes on using it. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** The track being played or last played, null before the first. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** When on, START plays the track at startIndex. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	/** True while a track that is not an asset is played from its address. */
	public boolean isStreaming()
	{
		return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** True when a prepared track is playing or paused, so its duration and position are known. */
	public boolean hasTrack()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The current track's title, or its address when it has none; "" without a track. */
	public String getTrackTitle()
	{
		if (currentItem == null)
			return "";
		return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
	}

	/** In milliseconds, -1 when unknown. */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	/** In milliseconds, -1 when unknown. */
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (hasTrack())
		{
			player.seekTo(position);
			send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
