package com.mivorio.dev540217.app748421;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: it never has an ad, so show() runs its action at
 * once. Not the real ad network.
 */
public class InterstitialHelper extends InterstitialHelperBase
{
	@Override
	protected boolean canShow(Activity activity)
	{
		return false;
	}

	@Override
	protected int getState()
	{
		return AdState.RUN_ON_CLOSE_OR_FAIL;
	}

	@Override
	protected boolean isLoaded()
	{
		return false;
	}

	@Override
	protected boolean tryShow(Activity activity)
	{
		return false;
	}

	@Override
	protected void load()
	{
	}
}
