/*
 * Drives two playlist managers straight through their IntentService handler and checks which
 * broadcast each reply is. send builds the action from a screen-specific prefix and names the file
 * in a shared extra. It then strips that prefix from the last broadcast, so only the suffix is
 * compared. For each manager, LOAD comes first and reports nothing loaded; then a playlist is set
 * and SAVE writes it; then a second LOAD finds the saved file. That second LOAD depends on the
 * SAVE before it.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers whose screens are not part of the app answer LOAD and SAVE by intent. */
@RunWith(RobolectricTestRunner.class)
public class OwnerlessPlaylistManagersTest
{
	/**
	 * Unlike the action prefix, this extra key does not vary by screen.
	 */
	private static final String EXTRA = "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";

	private static String send(Class<? extends IntentService> type, String screen, String action) throws Exception
	{
		String prefix = "com.mivorio.dev540217.app748421." + screen + ".PlaylistManager.";
		Intent intent = new Intent(prefix + "action." + action).putExtra(EXTRA, screen + "_playlist.json");
		// The service is only created. onHandleIntent is protected, so it is invoked by reflection
		// and runs synchronously on the test thread.
		IntentService manager = Robolectric.buildService(type, intent).create().get();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(manager, intent);
		// The shadow keeps every broadcast the application has sent, so the reply to this intent
		// is the last one.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// For example, the prefix "com.mivorio.dev540217.app748421.Audio265937.PlaylistManager."
		// followed by "broadcast.PLAYLIST_SAVED" leaves "broadcast.PLAYLIST_SAVED".
		return sent.get(sent.size() - 1).getAction().substring(prefix.length());
	}

	@Test
	public void loadThenSave() throws Exception
	{
		// At this point in the test no SAVE has run for this manager, so its file
		// Audio265937_playlist.json is not found.
		assertEquals("broadcast.PLAYLIST_NOT_LOADED", send(Audio265937_PlaylistManager.class, "Audio265937", "LOAD"));
		Audio265937_PlaylistManager.setCurrentPlaylist(PlaylistTest.threeTracks());
		assertEquals("broadcast.PLAYLIST_SAVED", send(Audio265937_PlaylistManager.class, "Audio265937", "SAVE"));
		assertEquals("broadcast.PLAYLIST_LOADED", send(Audio265937_PlaylistManager.class, "Audio265937", "LOAD"));

		assertEquals("broadcast.PLAYLIST_NOT_LOADED", send(Audio265958_PlaylistManager.class, "Audio265958", "LOAD"));
		Audio265958_PlaylistManager.setCurrentPlaylist(PlaylistTest.threeTracks());
		assertEquals("broadcast.PLAYLIST_SAVED", send(Audio265958_PlaylistManager.class, "Audio265958", "SAVE"));
		assertEquals("broadcast.PLAYLIST_LOADED", send(Audio265958_PlaylistManager.class, "Audio265958", "LOAD"));
	}
}
