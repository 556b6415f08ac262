/*
 * Checks when InterstitialHelperBase runs the action given to show, relative to the ad, under each
 * state that getState returns. Helper fixes that state and whether tryShow succeeds. It appends
 * "ad " and "action " to a log, so the order of events can be compared as a single string. The
 * tests call onAdClosed and onAdFailed directly to act as the ad's callbacks.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class InterstitialHelperBaseTest
{
	/** A helper whose ad shows or not, under a given state; it records the order of events. */
	static class Helper extends InterstitialHelperBase
	{
		/**
		 * Events are appended in the order they happen, each followed by a space.
		 */
		final StringBuilder log = new StringBuilder();
		final int state;
		final boolean adShown;

		Helper(int state, boolean adShown)
		{
			this.state = state;
			this.adShown = adShown;
		}

		/**
		 * The availability checks always answer yes and load does nothing, so only the state and
		 * adShown differ between cases.
		 */
		protected boolean canShow(Activity activity) { return true; }
		protected int getState() { return state; }
		protected boolean isLoaded() { return true; }
		protected void load() { }

		protected boolean tryShow(Activity activity)
		{
			log.append("ad ");
			return adShown;
		}

		boolean show()
		{
			// The activity is null because none of Helper's overrides use it.
			return show(null, new Runnable()
			{
				public void run()
				{
					log.append("action ");
				}
			});
		}
	}

	@Test
	public void actionRunsBeforeOrAfterTheAdOrWhenNoAdShows()
	{
		Helper before = new Helper(AdState.RUN_BEFORE_SHOW, true);
		assertTrue(before.show());
		// Under RUN_BEFORE_SHOW the action is logged before the ad, and show returns true.
		assertEquals("action ad ", before.log.toString());

		Helper after = new Helper(AdState.RUN_AFTER_SHOW, true);
		after.show();
		after.onAdClosed();
		// The log is read only after onAdClosed, so the action must come after the ad under
		// RUN_AFTER_SHOW.
		assertEquals("ad action ", after.log.toString());

		Helper none = new Helper(AdState.RUN_ON_CLOSE, false);
		// When tryShow fails under RUN_ON_CLOSE, show returns false and the action still runs,
		// after the attempt.
		assertFalse(none.show());
		assertEquals("ad action ", none.log.toString());
	}

	@Test
	public void actionWaitsForCloseOrFailureOnceOnly()
	{
		Helper onClose = new Helper(AdState.RUN_ON_CLOSE, true);
		onClose.show();
		// RUN_ON_CLOSE ignores a failure. The action runs on the first close, and the second close
		// does not add another entry.
		onClose.onAdFailed();
		assertEquals("ad ", onClose.log.toString());
		onClose.onAdClosed();
		onClose.onAdClosed();
		assertEquals("ad action ", onClose.log.toString());

		Helper onFail = new Helper(AdState.RUN_ON_CLOSE_OR_FAIL, true);
		onFail.show();
		// RUN_ON_CLOSE_OR_FAIL runs the action on failure, with no close needed.
		onFail.onAdFailed();
		assertEquals("ad action ", onFail.log.toString());
	}
}
