package com.mivorio.dev540217.app748421;

/**
 * The kind of a track, named in each screen's track_types array by its lower-case name:
 * an asset under the playlist folder, a remote file, a live stream whose server has a status page,
 * or a podcast feed that the playlist manager expands into one track per episode.
 */
public enum TrackType
{
	ASSET, REMOTE, LIVE, PODCAST;

	public boolean isLive()
	{
		return this == LIVE;
	}

	public boolean isExpandable()
	{
		return this == PODCAST;
	}

	public static TrackType fromName(String name)
	{
		return valueOf(name.trim().toUpperCase(java.util.Locale.US));
	}
}
