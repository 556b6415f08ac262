package com.mivorio.dev540217.app748421;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop(). Starting it while it
 * runs changes nothing.
 */
public class BlinkController
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		public void run()
		{
			tick.run();
			if (running)
			{
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
