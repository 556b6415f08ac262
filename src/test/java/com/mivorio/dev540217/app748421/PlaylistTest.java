/*
 * Tests how Playlist moves under its repeat modes, how PlaylistLoader saves and loads it, and how
 * PlaylistExpander turns a podcast feed into tracks. threeTracks builds the fixture that the other
 * test classes also use. The file test writes t.json to the app's files directory, reads it back,
 * and then checks the errors raised for a missing file and an unparsable one.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mivorio.dev540217.app748421.Playlist.AdvanceReason;
import com.mivorio.dev540217.app748421.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The four arrays are read together: entry i takes the i-th URL, title, description and type.
	 * This gives an asset, a remote file and a live stream.
	 */
	static Playlist threeTracks()
	{
		return new Playlist.PlaylistExpander("key", "Title").expand(new String[] {"silence.mp3", "http://h/a.mp3", "http://h/live"},
			new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "remote", "live"}).build();
	}

	@Test
	public void advanceAtTheEndFollowsTheRepeatMode()
	{
		// Two manual advances reach index 2. Under the starting repeat mode, a completion at the
		// end returns false and the index stays at 2.
		Playlist p = threeTracks();
		p.advance(AdvanceReason.MANUAL);
		p.advance(AdvanceReason.MANUAL);
		assertFalse(p.advance(AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK replays the same track on completion, but a manual advance wraps from 2 to 0.
		p.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(p.advance(AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, previous from index 0 wraps to 2, and a completion at 2 wraps to 0.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void fileKeepsThePlaylistAndItsSaveTime() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist p = threeTracks();
		p.author = "Author";
		p.getItem(1).album = "Album";
		p.setCurrentIndex(2);
		// Taken before the save, so the loaded timestamp must fall between this value and the time
		// after loading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(p).save(context, "t.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "t.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist q = loader.getPlaylist(context);
		// The loaded copy counts as the same playlist with the same tracks, yet matches returns
		// false against the original.
		assertTrue(q.isSamePlaylist(p) && q.hasSameTracks(p) && !q.matches(p));
		// One string checks several fields at once. The "live" type comes back as the LIVE source,
		// and the current index 2 is kept.
		assertEquals("Title|audio|Author|Album|c|LIVE|2", q.title + "|" + q.folder + "|" + q.author + "|"
			+ q.getItem(1).album + "|" + q.getItem(2).description + "|" + q.getItem(2).source + "|" + q.getCurrentIndex());

		try
		{
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		context.getFileStreamPath("t.json").delete();
		// Mode 0 is MODE_PRIVATE. A lone "{" is not valid JSON, so loading it must fail with an
		// IOException other than FileNotFoundException.
		context.openFileOutput("bad.json", 0).write("{".getBytes());
		try
		{
			new Playlist.PlaylistLoader().load(context, "bad.json");
			fail();
		}
		catch (IOException expected)
		{
			assertFalse(expected instanceof FileNotFoundException);
		}
	}

	@Test
	public void podcastEntryBecomesOneRemoteTrackPerEpisode() throws IOException
	{
		// The feed is fetched from the media server at BASE_URL, so the server must be running
		// before expand.
		MediaServer.start();
		String[] types = {"asset", "podcast"};
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("key", "Title");
		Playlist p = expander.expand(new String[] {"silence.mp3", MediaServer.BASE_URL + "feeds/test_feed.xml"},
			new String[] {"A", "Feed"}, new String[] {"a", "f"}, types).build();
		// Three tracks means the asset plus two episodes, each a separate track. Index 2 is
		// therefore the second episode.
		assertEquals(3, p.size());
		AudioItem episode = p.getItem(2);
		assertEquals(MediaServer.BASE_URL + "feeds/episode2.mp3|Episode 2|The second episode|REMOTE",
			episode.url + "|" + episode.title + "|" + episode.description + "|" + episode.source);

		Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("key", "Title");
		// A feed address with no file behind it makes build return null. The types array also
		// serves as the titles and descriptions here.
		assertNull(missing.expand(new String[] {MediaServer.BASE_URL + "feeds/none.xml"}, types, types, new String[] {"podcast"}).build());

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("key", "Title");
		// Cancelling before expand leaves the expander marked cancelled, and build then returns
		// null.
		cancelled.cancel();
		assertTrue(cancelled.expand(new String[] {"x"}, types, types, types).isCancelled());
		assertNull(cancelled.build());
	}
}
