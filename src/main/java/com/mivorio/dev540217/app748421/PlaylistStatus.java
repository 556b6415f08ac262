package com.mivorio.dev540217.app748421;

/**
 * The state of a playlist manager's last request. The managers store its name in their shared
 * preferences and send it in the STATUS extra; readers turn it back with valueOf.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
