/*
 * Builds the start screen's list: one row for each audio screen, labelled with the matching title,
 * then a last row for the store entry. Each row's Runnable sits in actions at the row's own
 * position, so a click at position p runs actions.get(p) through the shared interstitial helper.
 * The base class sets the layout through the setContentView hook during super.onCreate, so the
 * list can be found right after it returns. The interstitial state receiver is registered with the
 * application context on create and removed only when the screen finishes.
 */
package com.mivorio.dev540217.app748421;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the audio screens and the store link. Every entry opens through the
 * interstitial helper, which runs the entry's action around an ad.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
	/** The audio screens, in the order they are listed, and their titles. */
	static final Class<?>[] SCREENS = {
		Audio265928.class,
		Audio265930.class,
		Audio265931.class,
		Audio265932.class,
		Audio265933.class,
		Audio265934.class,
		Audio265935.class,
		Audio265936.class,
		Audio265938.class,
		Audio265939.class,
		Audio265941.class,
		Audio265942.class,
		Audio265943.class,
		Audio265944.class,
		Audio265946.class,
		Audio265951.class,
		Audio265953.class,
		Audio265955.class,
		Audio265956.class,
		Audio265957.class,
		Audio265959.class,
		Audio265961.class,
		Audio265962.class,
		Audio265963.class,
		Audio265964.class,
		Audio265965.class,
		Audio265966.class,
		Audio265967.class,
		Audio265969.class,
		Audio265970.class,
	};
	/**
	 * Read at the same index as SCREENS, so both arrays must keep the same length and order; a
	 * shorter TITLES makes onCreate throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] TITLES = {
		R.string.Audio265928_activity_title,
		R.string.Audio265930_activity_title,
		R.string.Audio265931_activity_title,
		R.string.Audio265932_activity_title,
		R.string.Audio265933_activity_title,
		R.string.Audio265934_activity_title,
		R.string.Audio265935_activity_title,
		R.string.Audio265936_activity_title,
		R.string.Audio265938_activity_title,
		R.string.Audio265939_activity_title,
		R.string.Audio265941_activity_title,
		R.string.Audio265942_activity_title,
		R.string.Audio265943_activity_title,
		R.string.Audio265944_activity_title,
		R.string.Audio265946_activity_title,
		R.string.Audio265951_activity_title,
		R.string.Audio265953_activity_title,
		R.string.Audio265955_activity_title,
		R.string.Audio265956_activity_title,
		R.string.Audio265957_activity_title,
		R.string.Audio265959_activity_title,
		R.string.Audio265961_activity_title,
		R.string.Audio265962_activity_title,
		R.string.Audio265963_activity_title,
		R.string.Audio265964_activity_title,
		R.string.Audio265965_activity_title,
		R.string.Audio265966_activity_title,
		R.string.Audio265967_activity_title,
		R.string.Audio265969_activity_title,
		R.string.Audio265970_activity_title,
	};

	/**
	 * Static, so one helper serves every instance of this screen.
	 */
	private static final InterstitialHelperBase interstitial = new InterstitialHelper();

	private final List<Runnable> actions = new ArrayList<Runnable>();

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.app_name);
		StoreHelper.setInstaller(this);

		List<String> labels = new ArrayList<String>();

		for (int i = 0; i < SCREENS.length; i++)
		{
			// Captured for each iteration, so row i's Runnable always opens SCREENS[i].
			final Class<?> screen = SCREENS[i];
			labels.add(getString(TITLES[i]));
			actions.add(new Runnable()
			{
				public void run()
				{
					startActivity(new Intent(HomeActivity.this, screen));
				}
			});
		}

		// Added after the loop, so the store row is always last, at position SCREENS.length.
		labels.add(getString(R.string.Market225102_title));
		actions.add(new Runnable()
		{
			public void run()
			{
				new Market225102().runIntent(HomeActivity.this);
			}
		});

		ListView list = (ListView)findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);

		InterstitialHelperBase.registerStateReceiver(getApplicationContext());
	}

	protected void onDestroy()
	{
		// Only when finishing: a screen destroyed to be recreated, as on rotation, leaves the
		// receiver registered on the application context.
		if (isFinishing())
			InterstitialHelperBase.unregisterStateReceiver(getApplicationContext());

		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position comes straight from the adapter built on labels, whose order matches actions;
		// position 0, for example, runs the Runnable that opens SCREENS[0].
		interstitial.show(this, actions.get(position));
	}

	protected void setContentView()
	{
		setContentView(R.layout.home);
	}

	/**
	 * True makes the base onPostCreate skip reading colorPrimary and skip calling
	 * onToolbarSwatchReady, which is why that method is empty here.
	 */
	protected boolean getHandleCustomWindowColor()
	{
		return true;
	}

	/**
	 * False hides the Up arrow and makes the base ignore the home item, so Up never leads to the
	 * classes listed below.
	 */
	protected boolean isParentReachable()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_name);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Home";
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}
}
