package com.mivorio.dev540217.app748421;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner and interstitial bookkeeping: it shows no ad. Not the real
 * ad network.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Would put a banner into the screen's ad container; the stand-in leaves it empty. */
	public static void attach(Activity activity, LinearLayout container)
	{
	}

	/** Would reload the banner when a screen comes back. */
	public static void resume()
	{
	}

	/** Would let the banners react to an interstitial being shown or closed. */
	public static void onInterstitialStateChanged()
	{
	}
}
