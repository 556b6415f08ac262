/*
 * Runs once for each name in ScreenJobsTest.EXPANDABLE. Each run starts the player, notes how many
 * feed requests the media server has served so far, and opens the screen. The tests compare
 * broadcasts, request counts and row counts with values worked out from the screen's resource
 * arrays and the feed files under stubs/media.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The playlist jobs of the screens whose playlist holds a podcast feed (ScreenJobsTest.EXPANDABLE),
 * run as the home screen opens them: the first open expands the feed through the screen's playlist
 * manager and saves the list, an open within the day loads the saved file, and Refresh expands the
 * feed again while its menu item shows the spinner.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreenJobsTest
{
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String screen : ScreenJobsTest.EXPANDABLE)
			rows.add(new Object[] { screen });
		return rows;
	}

	private final String screen;
	private final Context app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private int requestsBefore;
	private ActivityController<? extends Activity> controller;

	public ExpandableScreenJobsTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception
	{
		service = ScreenJobsTest.startPlayer();
		// The server's counts carry over from earlier opens, so every check compares with a count
		// taken here or just before the action rather than with a fixed number.
		requestsBefore = feedRequests();
		controller = ScreenJobsTest.open(screen, service);
	}

	private String[] array(String name)
	{
		Resources res = app.getResources();
		// The array is looked up by a built name, for example Audio265930_track_files for the
		// screen Audio265930.
		return res.getStringArray(res.getIdentifier(screen + "_track_" + name, "array", app.getPackageName()));
	}

	/** The paths of the screen's podcast feeds on the media server. */
	private List<String> feeds()
	{
		List<String> feeds = new ArrayList<String>();
		String[] files = array("files"), types = array("types");
		for (int i = 0; i < files.length; i++)
			if (TrackType.fromName(types[i]).isExpandable())
				feeds.add(Uri.parse(files[i]).getPath());
		return feeds;
	}

	private int feedRequests()
	{
		int requests = 0;
		for (String feed : feeds())
			requests += MediaServer.requests(feed);
		return requests;
	}

	/** One track per episode of each feed and one per other entry. */
	private int expandedTracks() throws Exception
	{
		int tracks = array("files").length;
		for (String feed : feeds())
			tracks += new String(Files.readAllBytes(Paths.get("stubs/media" + feed)), "UTF-8").split("<enclosure").length - 2;
		return tracks;
	}

	private int rows(Activity activity)
	{
		return ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	/** The playlist manager's broadcasts so far, each as "ACTION STATUS". */
	private List<String> broadcasts()
	{
		String prefix = "com.mivorio.dev540217.app748421." + screen + ".PlaylistManager.broadcast.";
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (intent.getAction().startsWith(prefix))
				sent.add(intent.getAction().substring(prefix.length()) + " "
					+ intent.getStringExtra("com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS"));
		return sent;
	}

	@Test
	public void firstOpenExpandsTheFeedAndSavesTheList() throws Exception
	{
		assertTrue(broadcasts().toString(), broadcasts().contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
		// The first open fetches each feed exactly once, and the expanded list is saved as the
		// screen's name plus "_playlist.json".
		assertEquals(requestsBefore + feeds().size(), feedRequests());
		assertEquals(expandedTracks(), rows(controller.get()));

		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(app, screen + "_playlist.json");
		assertEquals(expandedTracks(), saved.getPlaylist(app).size());
	}

	@Test
	public void reopeningWithinADayLoadsTheSavedList() throws Exception
	{
		// Closing the screen and delivering the services' work lets the save finish, so the next
		// open finds a file from the same day and loads it without fetching any feed.
		controller.pause().stop().destroy();
		ScreenJobsTest.deliver(service);
		int requests = feedRequests();

		Activity again = ScreenJobsTest.open(screen, service).get();
		assertTrue(broadcasts().toString(), broadcasts().contains("PLAYLIST_LOADED null"));
		assertEquals(requests, feedRequests());
		assertEquals(expandedTracks(), rows(again));
	}

	@Test
	public void refreshExpandsAgainBehindItsSpinner() throws Exception
	{
		Activity activity = controller.get();
		MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		int requests = feedRequests();

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded while the expand runs and collapses once
		// the services deliver its result.
		assertTrue(refresh.isActionViewExpanded());
		ScreenJobsTest.deliver(service);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(requests + feeds().size(), feedRequests());
		assertEquals(expandedTracks(), rows(activity));
	}
}
