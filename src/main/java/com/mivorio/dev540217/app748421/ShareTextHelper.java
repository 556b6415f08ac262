package com.mivorio.dev540217.app748421;

import android.content.Context;

/**
 * The text shared when no track gives one.
 */
public final class ShareTextHelper
{
	private ShareTextHelper()
	{
	}

	/**
	 * @param stringResId a string to share, or -1 for the app's name
	 */
	public static String getDefaultText(Context context, int stringResId)
	{
		return context.getString(stringResId == -1 ? R.string.app_name : stringResId);
	}
}
