package com.mivorio.dev540217.app748421;

/**
 * When an interstitial helper runs its action, as its getState() answers.
 */
public final class AdState
{
	/** The action runs when the ad is closed. */
	public static final int RUN_ON_CLOSE = 1;
	/** The action runs when the ad is closed or fails to show. */
	public static final int RUN_ON_CLOSE_OR_FAIL = 2;
	/** The action runs before the ad is shown. */
	public static final int RUN_BEFORE_SHOW = 3;
	/** The action runs as soon as the ad is shown. */
	public static final int RUN_AFTER_SHOW = 4;

	private AdState()
	{
	}
}
