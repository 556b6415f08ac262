/*
 * Tests that the home screen's last row opens a store page, and that Market225102 picks a store
 * address from the installer and a configured sub-link. The first test starts HomeActivity, clicks
 * the last row and reads the activity it started from its shadow. The second test calls openedBy
 * once per case. openedBy records an installer, feeds Market225102 a context whose resources
 * return the given sub-link, and returns the address it opened, or null when nothing was started.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	/**
	 * The package name serves two uses: the launch intent is looked up by it, and it is appended
	 * to the expected store addresses.
	 */
	private static final String APP = "com.mivorio.dev540217.app748421";

	/** The launcher's screen lists the store entry last; tapping it opens Play's web page. */
	@Test
	public void homeOpensTheStoreEntryThroughTheInterstitial()
	{
		// Builds the activity from the intent the package manager gives for launching the app, as
		// a launcher would start it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(APP);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		ListView list = (ListView)home.findViewById(R.id.home_list);
		// The store entry is the last row, so its index is the count minus one; with five rows it
		// is 4.
		int store = list.getCount() - 1;

		assertEquals("Rate this app", list.getItemAtPosition(store));
		// Position and id are both the store row's index; no row view is needed for the click.
		list.performItemClick(null, store, store);

		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=" + APP, opened.getDataString());
	}

	@Test
	public void storeLinkBranches()
	{
		// With no installer, a dev link opens over https and a search link over http. A details
		// link opens an Amazon address under the Amazon installer and a samsungapps address under
		// the Samsung installer. A dev link under either of those installers starts nothing.
		assertEquals("https://play.google.com/store/apps/dev?id=5", openedBy(null, "dev?id=5"));
		assertEquals("http://play.google.com/store/search?q=audio", openedBy(null, "search?q=audio"));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + APP, openedBy(StoreHelper.AMAZON_INSTALLER, "details?id=" + APP));
		assertEquals("samsungapps://ProductDetail/" + APP, openedBy(StoreHelper.SAMSUNG_INSTALLER, "details?id=" + APP));
		assertNull(openedBy(StoreHelper.SAMSUNG_INSTALLER, "dev?id=5"));

		assertNull(openedBy(StoreHelper.AMAZON_INSTALLER, "dev?id=5"));
		// The latest toast is read right after the Amazon dev-link case, so the message belongs to
		// that case.
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
	}

	/** Runs Market225102 with the given installer and sub-link; returns the address it opened. */
	private static String openedBy(String installer, final String link)
	{
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A null installer means no installer is recorded for the package.
		activity.getPackageManager().setInstallerPackageName(APP, installer);
		// Called after the installer name is set, so the value set just above is in place when it
		// runs.
		StoreHelper.setInstaller(activity);
		final Resources res = activity.getResources();
		Context context = new ContextWrapper(activity)
		{
			// Returning the wrapper itself means a lookup through the application context still
			// reaches the overridden resources below.
			public Context getApplicationContext()
			{
				return this;
			}

			@SuppressWarnings("deprecation")
			public Resources getResources()
			{
				// Each call builds a Resources object on the activity's assets, metrics and
				// configuration. Only getString is changed: the Market225102_sublink id yields the
				// test's link, and every other id is passed through.
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
				{
					public String getString(int id)
					{
						return id == R.string.Market225102_sublink ? link : res.getString(id);
					}
				};
			}
		};
		new Market225102().runIntent(context);
		// ContextWrapper forwards startActivity to the activity it wraps, so the started intent is
		// recorded on that activity's shadow.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		return opened == null ? null : opened.getDataString();
	}
}
