/*
 * Plays a two-asset playlist through AudioService, with Robolectric's media player reporting each
 * file as 1000 ms long, and checks the state broadcasts, the final track index, and that the
 * service stops at the end still holding the playlist.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	@Test
	public void playsAssetsToTheEndOfTheList()
	{
		// Each data source gets a 1000 ms duration and no preparation delay, so a track prepares
		// at once and completes after one second of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<String> states = new ArrayList<>();
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, filter);

		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Playlist playlist = new Playlist.PlaylistExpander("key", "Title").expand(new String[] {"silence.mp3", "silence.mp3"},
			new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"asset", "asset"}).build();
		service.setPlaylist(playlist);
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals(1000, service.getDuration());

		// 2500 ms covers both 1000 ms tracks: each goes Preparing then Playing, the first's end
		// starts the second, and the second's end leaves the index at 1 and gives Stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("[Preparing, Playing, Preparing, Playing, Stopped]", states.toString());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStopped() && service.getPlaylist() == playlist);
	}
}
