/*
 * Sends Audio265928's playlist manager three LOAD requests for f.json and checks its answer to
 * each: no file, a freshly saved three-track list, and the same file with its timestamps rewritten
 * to an old value.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio265928_PlaylistManagerTest
{
	private static final String PREFIX = "com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.";

	/**
	 * Runs the request directly on the test thread and reads back only the newest broadcast as
	 * "ACTION STATUS", with the manager's prefix cut off; a success carries no status and reads
	 * "null".
	 */
	private String load(Audio265928_PlaylistManager manager)
	{
		manager.onHandleIntent(new Intent(PREFIX + "action.LOAD")
			.putExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME", "f.json"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		return last.getAction().substring(PREFIX.length()) + " "
			+ last.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS");
	}

	@Test
	public void loadReportsMissingFreshAndStaleFiles() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Audio265928_PlaylistManager manager = Robolectric.buildService(Audio265928_PlaylistManager.class).create().get();
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", load(manager));

		new Playlist.PlaylistLoader(PlaylistTest.threeTracks()).save(context, "f.json");
		assertEquals("broadcast.PLAYLIST_LOADED null", load(manager));
		assertEquals(3, Audio265928_PlaylistManager.getCurrentPlaylist().size());

		String text = new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("f.json").toPath()), "UTF-8");
		// Setting every saved timestamp to 1000 keeps the tracks but makes the file count as
		// stale, so the load refuses it.
		context.openFileOutput("f.json", 0).write(text.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", load(manager));
	}
}
