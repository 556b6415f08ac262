/*
 * Runs one set of tests on each screen in PLAIN and EXPANDABLE. Each screen is opened by clicking
 * its row on the home screen, with one AudioService bound through the shadow application. deliver
 * stands in for Android's delivery of started services. It idles the main looper, then hands the
 * next started intent either to AudioService.onStartCommand or to a newly built IntentService's
 * handler. It repeats until no intent is pending or 20 rounds pass. Each test clicks views or menu
 * items, calls deliver, and then compares playback state, playlist index, position, toasts,
 * preferences or dialogs.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every audio screen offers, run on each screen as the home screen opens it. The player
 * service is the app's own AudioService; the intents a screen starts are delivered to it and to the
 * screen's playlist manager as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
	/** Screens whose playlist holds an asset, a remote file and a live stream. */
	static final List<String> PLAIN = Arrays.asList(
		"Audio265928",
		"Audio265931",
		"Audio265932",
		"Audio265934",
		"Audio265935",
		"Audio265938",
		"Audio265941",
		"Audio265942",
		"Audio265944",
		"Audio265946",
		"Audio265953",
		"Audio265955",
		"Audio265957",
		"Audio265959",
		"Audio265962",
		"Audio265963",
		"Audio265965",
		"Audio265967",
		"Audio265970");

	/** Screens whose playlist holds a podcast feed, expanded by their playlist manager. */
	static final List<String> EXPANDABLE = Arrays.asList(
		"Audio265930",
		"Audio265933",
		"Audio265936",
		"Audio265939",
		"Audio265943",
		"Audio265951",
		"Audio265956",
		"Audio265961",
		"Audio265964",
		"Audio265966",
		"Audio265969");

	/** The tags of the audio files: file name, title, artist. */
	private static final String[][] TAGS = {
		{ "track1.mp3", "Morning Light", "Anna Vale" }, { "track2.mp3", "Harbour Caf\u00e9", "The Quiet Tides" },
		{ "track3.mp3", "Night Train", "Paul Brennan" }, { "remote1.mp3", "Northern Sky", "Lena Marsh" },
		{ "remote2.mp3", "City Rain", "Marco Silva" }, { "remote3.mp3", "Last Call", "June Parker" } };

	/**
	 * Each run is named after its screen.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// Each row holds one screen name, which is passed to the constructor.
		List<Object[]> rows = new java.util.ArrayList<Object[]>();
		for (String screen : PLAIN)
			rows.add(new Object[] { screen });
		for (String screen : EXPANDABLE)
			rows.add(new Object[] { screen });
		return rows;
	}

	private final String screen;
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreenJobsTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception
	{
		// The player is started first, so the screen's bind finds the service when the screen
		// opens.
		service = startPlayer();
		controller = open(screen, service);
		activity = controller.get();
	}

	/** Starts the media server and the app's AudioService, which the screens then bind. */
	static AudioService startPlayer() throws Exception
	{
		MediaServer.start();
		// Every data source reports a 60000 ms duration and no preparation delay, which is why the
		// total time reads "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Any bind to the AudioService component receives this service's binder, so the screen and
		// the test share one instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
		return service;
	}

	/** Opens the screen from the home list and delivers what it starts. */
	static ActivityController<? extends Activity> open(String screen, AudioService service) throws Exception
	{
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView)home.findViewById(R.id.home_list);
		// The class's position in HomeActivity.SCREENS is used as the home list row, so the list
		// must show screens in that order.
		int entry = Arrays.asList(HomeActivity.SCREENS).indexOf(Class.forName(ScreenJobsTest.class.getPackage().getName() + "." + screen));
		list.performItemClick(null, entry, entry);
		Intent open = shadowOf(home).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(open.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, open).setup();
		// Passes on the services the screen started while it was being created.
		deliver(service);
		return controller;
	}

	/** Hands the started services their intents, runs the managers' work, then the main thread. */
	static void deliver(AudioService service) throws Exception
	{
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Twenty rounds bound the loop, since delivering one intent can start more services. The
		// round number serves as the start id.
		for (int round = 0; round < 20; round++)
		{
			// Idling first lets posted main-thread work start its services before the pending
			// intents are read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = app.getNextStartedService();
			if (intent == null)
				return;
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// An intent for any other component is taken from the queue and dropped.
			if (type == AudioService.class)
				service.onStartCommand(intent, 0, round);
			else if (IntentService.class.isAssignableFrom(type))
			{
				// Each intent gets a fresh instance, and its handler runs synchronously through
				// reflection.
				IntentService worker = (IntentService)Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
				java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(worker, intent);
			}
		}
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private RecyclerView rows()
	{
		RecyclerView recycler = (RecyclerView)view(R.id.recycler);
		// Zero specs measure unspecified. The layout at 1080x1920 creates the row views that
		// getChildAt returns.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1080, 1920);
		return recycler;
	}

	private String[] array(String name)
	{
		// For example, screen Audio265928 and name "titles" look up the array resource
		// Audio265928_track_titles.
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_" + name, "array", activity.getPackageName()));
	}

	/** The time label's visibility after each of three blink intervals. */
	private List<Integer> blinkTicks()
	{
		List<Integer> seen = new java.util.ArrayList<Integer>();
		for (int tick = 0; tick < 3; tick++)
		{
			// Each tick advances the main looper by 500 ms before reading the label.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			seen.add(view(R.id.time_current).getVisibility());
		}
		return seen;
	}

	private void click(int id) throws Exception
	{
		view(id).performClick();
		deliver(service);
	}

	@Test
	public void playlistPlaysPausesSkipsAndSeeks() throws Exception
	{
		RecyclerView recycler = rows();
		if (PLAIN.contains(screen))
			assertEquals(array("titles").length, recycler.getAdapter().getItemCount());
		assertEquals(((PlaylistAdapter)recycler.getAdapter()).getItem(0).title,
			((TextView)recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals("1:00", ((TextView)view(R.id.time_total)).getText().toString());
		assertEquals("the time label stays shown while playing", Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), blinkTicks());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertTrue("the time label blinks while paused", blinkTicks().contains(View.INVISIBLE));

		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		SeekBar seekBar = (SeekBar)view(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		// The listener is called directly with fromUser true at 30000 ms. After delivery the
		// service should be at that position, and the label reads "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		deliver(service);
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", ((TextView)view(R.id.time_current)).getText().toString());
	}

	@Test
	public void tappingARowPlaysIt() throws Exception
	{
		rows().getChildAt(1).performClick();
		deliver(service);
		assertEquals(((PlaylistAdapter)rows().getAdapter()).getItem(1).title, service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatIndicatorsAndMenuKeepTheModes() throws Exception
	{
		// The repeat indicator steps from one track to all tracks. The chosen modes are stored in
		// the preferences shared by the audio screens.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
	}

	private android.content.SharedPreferences prefs()
	{
		return activity.getSharedPreferences("com.mivorio.dev540217.app748421.AudioActivity", Activity.MODE_PRIVATE);
	}

	@Test
	public void shareGotoStopAndUp() throws Exception
	{
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// Before anything plays there is no current track, so a toast is shown instead.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		click(R.id.play);
		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver(service);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		// Up navigation returns to HomeActivity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens a row's context menu and picks the entry of the given group; waits for a lookup. */
	private void contextMenu(int row, int group) throws Exception
	{
		// Waits up to 500 times 10 ms while the latest dialog is a showing progress dialog,
		// delivering each round so the background lookup can finish.
		pick(row, group);
		// a track info lookup runs in the background until its progress dialog goes
		for (int wait = 0; wait < 500 && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
			&& ShadowDialog.getLatestDialog().isShowing(); wait++)
		{
			Thread.sleep(10);
			deliver(service);
		}
	}

	private void pick(int row, int group) throws Exception
	{
		Dialog shown = ShadowDialog.getLatestDialog();
		// An info dialog left from an earlier pick is closed with its positive button, so the next
		// dialog shown is the latest.
		if (shown instanceof android.support.v7.app.AlertDialog && shown.isShowing())
			((android.support.v7.app.AlertDialog)shown).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Robolectric's showDialog prepares a managed dialog only when it creates it; Android
		// prepares it on every show. Removing it lets the next show prepare it again.
		activity.removeDialog(2);
		// The row's own listener fills this menu, the same way a long press would.
		ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		rows().getChildAt(row).createContextMenu(menu);
		MenuItem picked = null;
		// If a group has several entries, the last one is picked.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				picked = menu.getItem(i);
		assertNotNull("no context-menu entry of group " + group, picked);
		activity.onContextItemSelected(picked);
		// Idling runs the work the selection posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoOfEachKindOfTrack() throws Exception
	{
		PlaylistAdapter adapter = (PlaylistAdapter)rows().getAdapter();
		// Only the first row of each track type is looked up; add returns false for a type already
		// seen, and that row is skipped.
		java.util.Set<TrackType> kinds = java.util.EnumSet.noneOf(TrackType.class);
		for (int row = 0; row < adapter.getItemCount(); row++)
		{
			AudioItem item = adapter.getItem(row);
			if (!kinds.add(item.source))
				continue;
			contextMenu(row, 6);
			String shown = dialogText(R.id.title_text) + " " + dialogText(R.id.artist_text);
			// A live track must show "Evening Set" and a stream text containing "128". A file is
			// matched to TAGS by its URL suffix and must show its title or artist; a URL outside
			// TAGS is not checked.
			if (item.source.isLive())
				assertTrue(shown, shown.contains("Evening Set") && dialogText(R.id.shoutcast_text).contains("128"));
			else if (screen.equals("Audio265955"))
				// this screen shows a file's playlist entry whatever its tags are (census D 1.C)
				assertTrue(shown, shown.contains(item.title));
			else
				for (String[] tags : TAGS)
					if (item.url.endsWith(tags[0]))
						assertTrue(shown, shown.contains(tags[1]) || shown.contains(tags[2]));
		}
		// Plain screens must cover all three track types.
		if (PLAIN.contains(screen))
			assertEquals(java.util.EnumSet.of(TrackType.ASSET, TrackType.REMOTE, TrackType.LIVE), kinds);

		// a rotation keeps the dialog and its text
		String title = dialogText(R.id.title_text);
		// recreate rebuilds the activity, so the field is refreshed before view() is used again,
		// and deliver passes on whatever the new instance starts.
		controller.recreate();
		activity = controller.get();
		deliver(service);
		assertEquals(title, dialogText(R.id.title_text));
	}

	@Test
	public void cancellingTheLookupShowsNoInfo() throws Exception
	{
		// pick does not wait for the lookup. The progress dialog is cancelled, and after 300 ms
		// and a delivery no newer dialog may have replaced it.
		pick(1, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		Thread.sleep(300);
		deliver(service);
		assertTrue(!progress.isShowing() && ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void rowContextMenuShares() throws Exception
	{
		AudioItem item = ((PlaylistAdapter)rows().getAdapter()).getItem(1);
		// The share text must carry both the row's title and its URL.
		contextMenu(1, 4);
		String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(item.title) && text.contains(item.url));
	}
}
