/*
 * Runs the same check on every numbered playlist manager. It seeds the manager's static Playlist
 * fields with three tracks, starts it with a CANCEL through onStartCommand, then handles an EXPAND
 * directly. It expects exactly one new broadcast, an ERROR, and the STATUS preference
 * CANCELLED_EXPANDING. The class and the action prefix are both built from "Audio2659" plus the
 * number. For example, "28" gives Audio265928_PlaylistManager and the prefix
 * com.mivorio.dev540217.app748421.Audio265928.PlaylistManager.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every playlist manager: a CANCEL that comes before an EXPAND is reported once, as a cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerCancelTest
{
	/**
	 * Each entry is a suffix appended to "Audio2659" to name one manager.
	 */
	private static final String[] MANAGERS = { "28", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39",
		"41", "42", "43", "44", "46", "51", "53", "55", "56", "57", "58", "59", "61", "62", "63", "64", "65", "66",
		"67", "69", "70" };

	@Test
	public void cancelBeforeExpandIsReportedOnce() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (String number : MANAGERS)
		{
			String prefix = "com.mivorio.dev540217.app748421.Audio2659" + number + ".PlaylistManager";
			Class<?> type = Class.forName("com.mivorio.dev540217.app748421.Audio2659" + number + "_PlaylistManager");
			// Every static field of type Playlist is filled, whatever its name. A static field is
			// set with a null receiver.
			for (Field field : type.getDeclaredFields())
			{
				if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers()))
				{
					field.setAccessible(true);
					field.set(null, PlaylistTest.threeTracks());
				}
			}
			@SuppressWarnings("unchecked")
			IntentService manager = Robolectric.buildService((Class<? extends IntentService>) type).create().get();
			// CANCEL enters through the started-service entry point, before EXPAND is handled, so
			// the cancel precedes the expansion.
			manager.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);
			// Counting broadcasts here keeps the check to what EXPAND sends, leaving out earlier
			// broadcasts, including those of managers earlier in the loop.
			int before = shadowOf(app).getBroadcastIntents().size();

			handle.invoke(manager, new Intent(prefix + ".action.EXPAND"));

			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// The number is the assertion message, so a failure names the manager.
			assertEquals(number, before + 1, sent.size());
			assertEquals(number, prefix + ".broadcast.ERROR", sent.get(before).getAction());
			// The preferences file is named by the manager's prefix.
			assertEquals(number, "CANCELLED_EXPANDING",
				app.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null));
		}
	}
}
