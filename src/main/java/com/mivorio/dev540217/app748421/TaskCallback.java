package com.mivorio.dev540217.app748421;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TaskCallback<T>
{
	void onTaskComplete(T result);
}
