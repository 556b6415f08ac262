package com.mivorio.dev540217.app748421;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's theme and from a style set in it.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** @return the resource an attribute of the theme points at, or 0 when it is not set */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/** @return a context themed with the style */
	public static Context getThemedContext(Context context, int styleResId)
	{
		return new ContextThemeWrapper(context, styleResId);
	}

	/** @return the primary text colour of the context's theme */
	public static int getPrimaryColor(Context context)
	{
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** @return the secondary text colour of the context's theme, or the fallback */
	public static int getSecondaryColor(Context context, int fallback)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}

	/** @return the colour of a theme attribute, or 0 when it is not set */
	public static int resolveColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
