package com.mivorio.dev540217.app748421;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The work runs in the background and the result goes to the
 * callback on the main thread. A task cancelled with cancel(true) never calls its callback.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	private final TaskCallback<Result> callback;

	protected TrackInfoTask(TaskCallback<Result> callback)
	{
		this.callback = callback;
	}

	/** AsyncTask calls this only for a task that was not cancelled. */
	@Override
	protected void onPostExecute(Result result)
	{
		callback.onTaskComplete(result);
	}
}
