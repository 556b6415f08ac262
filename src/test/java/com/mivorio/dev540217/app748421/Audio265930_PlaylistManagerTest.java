/*
 * Sends the manager the intents its screen sends (LOAD, EXPAND with and without saving, SAVE and
 * CANCEL) and checks each by its newest broadcast and by the static current playlist or the saved
 * f.json. setUp starts the media server, because expanding reads the feed from it, builds a fresh
 * manager and clears the current playlist. A subclass reroutes file reads so a CANCEL arrives in
 * the middle of a load.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio265930's playlist manager, driven by intent as the screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio265930_PlaylistManagerTest
{
	private static final String PREFIX = "com.mivorio.dev540217.app748421.Audio265930.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev540217.app748421.PlaylistManager.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	private Audio265930_PlaylistManager manager;

	@Before
	public void setUp() throws Exception
	{
		MediaServer.start();
		manager = Robolectric.buildService(Audio265930_PlaylistManager.class).create().get();
		// The current playlist is static and outlives each test, so without this reset
		// expandWithNoCurrentPlaylist would find a list and the cancel test could not expect null.
		Audio265930_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Runs the request on the manager; returns its last broadcast as "ACTION STATUS". */
	private String send(Audio265930_PlaylistManager manager, Intent request)
	{
		manager.onHandleIntent(request);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		return last.getAction().substring(PREFIX.length()) + " " + last.getStringExtra(EXTRA + "STATUS");
	}

	private Intent load(String fileName)
	{
		return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expand()
	{
		// Besides the file name, EXPAND carries the ids of Audio265930's four resource arrays
		// (files, titles, descriptions, types), from which the manager builds the tracks and
		// expands the podcast entry into its episodes.
		return new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILENAME", "f.json")
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio265930_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio265930_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio265930_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio265930_track_types);
	}

	@Test
	public void loadOfAFreshFile() throws Exception
	{
		new Playlist.PlaylistLoader(PlaylistTest.threeTracks()).save(context, "f.json");
		assertEquals("broadcast.PLAYLIST_LOADED null", send(manager, load("f.json")));
		assertEquals(3, Audio265930_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void loadOfAStaleFile() throws Exception
	{
		new Playlist.PlaylistLoader(PlaylistTest.threeTracks()).save(context, "f.json");
		String text = new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("f.json").toPath()), "UTF-8");
		context.openFileOutput("f.json", 0).write(text.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", send(manager, load("f.json")));
	}

	@Test
	public void loadOfAMissingFile()
	{
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", send(manager, load("f.json")));
	}

	@Test
	public void loadWithAnEmptyFileName()
	{
		assertEquals("broadcast.ERROR ERROR_LOADING", send(manager, load("")));
	}

	@Test
	public void expandAndSave() throws Exception
	{
		// The starting list is built by the expander with the id Audio265930/p and nothing
		// expanded into it; that id must survive into the saved copy.
		Audio265930_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio265930/p", "Coastline").build());
		// With SAVE_AFTER_EXPANDING the manager answers PLAYLIST_SAVED instead of
		// PLAYLIST_EXPANDED, and the expanded list is written to f.json.
		assertEquals("broadcast.PLAYLIST_SAVED null", send(manager, expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
		// the feed's three episodes, the asset and the live stream
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(context, "f.json");
		assertEquals(5, saved.getPlaylist(context).size());
		assertEquals("Audio265930/p", saved.getPlaylist(context).id);
	}

	@Test
	public void expandWithoutSaving()
	{
		Audio265930_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio265930/p", "Coastline").build());
		assertEquals("broadcast.PLAYLIST_EXPANDED null", send(manager, expand()));
		assertEquals(5, Audio265930_PlaylistManager.getCurrentPlaylist().size());
		// Without the save flag the expanded list stays in memory only, so no f.json may appear.
		assertFalse(context.getFileStreamPath("f.json").exists());
	}

	@Test
	public void expandWithNoCurrentPlaylist()
	{
		// The playlist cleared in setUp leaves nothing to expand into.
		assertEquals("broadcast.ERROR ERROR_EXPANDING", send(manager, expand()));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception
	{
		Audio265930_PlaylistManager.setCurrentPlaylist(PlaylistTest.threeTracks());
		assertEquals("broadcast.PLAYLIST_SAVED null", send(manager, new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "f.json")));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(context, "f.json");
		assertEquals(3, saved.getPlaylist(context).size());
	}

	/** A manager whose file reads let a CANCEL arrive while a load runs. */
	public static class CancelledWhileReading extends Audio265930_PlaylistManager
	{
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException
		{
			// The stream opens the same file the manager would; only read(byte[]) is overridden,
			// so each such read first delivers a CANCEL with start id 2 and then reads normally.
			return new FileInputStream(getFileStreamPath(name))
			{
				@Override
				public int read(byte[] buffer) throws IOException
				{
					// The CANCEL is taken through onStartCommand on the same thread, mid-load, as
					// one sent from the main thread would arrive while the worker reads.
					onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
					return super.read(buffer);
				}
			};
		}
	}

	@Test
	public void cancelDuringALoadDropsItsResult() throws Exception
	{
		new Playlist.PlaylistLoader(PlaylistTest.threeTracks()).save(context, "f.json");
		Audio265930_PlaylistManager cancelled = Robolectric.buildService(CancelledWhileReading.class).create().get();
		// The file is still read in full, yet the cancel taken during the read makes the manager
		// answer CANCELLED_LOADING and set no current playlist.
		assertEquals("broadcast.ERROR CANCELLED_LOADING", send(cancelled, load("f.json")));
		assertNull(Audio265930_PlaylistManager.getCurrentPlaylist());
	}
}
