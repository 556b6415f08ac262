package com.mivorio.dev540217.app748421;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. The subclass's layout is set through the setContentView() hook while
 * super.onCreate runs, so it exists when super.onCreate returns. The layout's R.id.toolbar becomes
 * the action bar, with an Up arrow to the parent screen when isParentReachable() says so. The
 * toolbar colours reach the subclass through onToolbarSwatchReady, after its onCreate.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/** Colour value that means "no swatch colour". */
	private static final int NO_COLOR = -1;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		if (toolbar != null && isToolbarEnabled())
		{
			setSupportActionBar(toolbar);

			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The subclass's onCreate has returned, so its views are in place.
		if (!getHandleCustomWindowColor())
		{
			TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
			int color = a.getColor(0, NO_COLOR);
			a.recycle();

			onToolbarSwatchReady(color, NO_COLOR);
		}
	}

	/** Sets the layout; called once from onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int stringResId)
	{
		setTitle(stringResId);
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu(Menu). The menu is shown unless it is empty and
	 * nothing was handled.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		return handled || super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			String[] parents = getParentClassNamesArray();
			Intent intent = new Intent().setClassName(this, parents[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** @return true if this activity handles setting the window and/or toolbar color itself */
	protected abstract boolean getHandleCustomWindowColor();

	/** @return true if it appears you can reach the parent */
	protected abstract boolean isParentReachable();

	/** @return A list of parent class names in the form package.class */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/**
	 * @param color the toolbar's background colour, or -1 for none
	 * @param textColor the colour for text on it, or -1 to take it from the theme
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/**
	 * Tells a screen whether Up can lead anywhere: the first of its parent class names must be an
	 * activity of this app. One instance is shared by all instances of a screen class.
	 */
	public static class ParentChecker
	{
		/**
		 * @param style the look the Up arrow is drawn in; the check is the same for every style
		 */
		public boolean isReachable(MivorioActivity activity, String style)
		{
			String[] parents = activity.getParentClassNamesArray();

			if (parents == null || parents.length == 0 || activity.getClass().getName().equals(parents[0]))
				return false;

			try
			{
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
				return true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return false;
			}
		}
	}
}
