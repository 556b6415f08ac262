/*
 * Checks what the track-info tasks deliver for bundled MP3 assets, for files and a live status
 * page served over loopback HTTP by MediaServer, and for cancellation. Each task gets a callback
 * that stores its result in delivered. run waits for the background work with get() and then idles
 * the main looper, so the callback has run before the field is read. Because delivered starts as
 * "nothing", a test can tell a task that delivered null apart from one that delivered nothing.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private Object delivered = "nothing";

	@SafeVarargs
	private final <P> Object run(TrackInfoTask<P, ?> task, P... params) throws Exception
	{
		// get() blocks until the background part finishes, and the idle call after it runs the
		// delivery queued on the main thread.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
		return delivered;
	}

	private static AssetFileDescriptor asset(String name) throws Exception
	{
		// openFd only works on assets stored uncompressed in the package.
		return RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + name);
	}

	private static String[] tags(Object item)
	{
		AudioItem tags = (AudioItem)item;
		// Puts the four tag fields in a fixed order, so one array comparison checks them all.
		return new String[] { tags.title, tags.artist, tags.album, tags.year };
	}

	/** ID3v2.3 Latin-1, ID3v2.4 UTF-8 with a TDRC date, and ID3v1 only. */
	@Test
	public void assetTags() throws Exception
	{
		assertArrayEquals(new String[] { "Morning Light", "Anna Vale", "First Hours", "2016" }, tags(run(new AssetTrackInfoTask(r -> delivered = r), asset("track1.mp3"))));
		assertArrayEquals(new String[] { "Harbour Café", "The Quiet Tides", "Coastlines", "2018" }, tags(run(new AssetTrackInfoTask(r -> delivered = r), asset("track2.mp3"))));
		assertArrayEquals(new String[] { "Night Train", "Paul Brennan", "Rails", "2020" }, tags(run(new AssetTrackInfoTask(r -> delivered = r), asset("track3.mp3"))));
	}

	/** ID3v2.3 in UTF-16 over HTTP; a missing file gives null. */
	@Test
	public void remoteTags() throws Exception
	{
		// start does nothing after its first call in a process, so every test may call it.
		MediaServer.start();
		assertArrayEquals(new String[] { "Northern Sky", "Lena Marsh", "Open Roads", "2015" }, tags(run(new RemoteTrackInfoTask(r -> delivered = r), MediaServer.BASE_URL + "audio/remote1.mp3")));
		// The server answers 404 for a path with no file, and the task is expected to deliver
		// null.
		assertNull(run(new RemoteTrackInfoTask(r -> delivered = r), MediaServer.BASE_URL + "audio/missing.mp3"));
	}

	@Test
	public void liveStatusPage() throws Exception
	{
		MediaServer.start();
		TrackInfo2 info = (TrackInfo2)run(new MetadataTask(r -> delivered = r), MediaServer.BASE_URL + "live");
		// The served status page is expected to report the stream as online (1).
		assertEquals(1, info.online);
		assertArrayEquals(new int[] { 3, 2, 12, 100, 128 }, new int[] { info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate });
		assertEquals("Mivorio Live - Evening Set, Part 2", info.getSongTitle());

		// Nothing listens on port 1
		assertSame(TrackInfo2.empty(), run(new MetadataTask(r -> delivered = r), "http://localhost:1/live"));
	}

	/** The result is ready but the task is cancelled before it is delivered. */
	@Test
	public void cancelledTaskDeliversNothing() throws Exception
	{
		AssetTrackInfoTask task = new AssetTrackInfoTask(r -> delivered = r);
		// Runnable::run as the executor runs the background work on this thread, so the result is
		// ready before cancel. The callback is expected not to run once the main looper is idled.
		task.executeOnExecutor(Runnable::run, asset("track1.mp3"));
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nothing", delivered);
	}
}
