package com.mivorio.dev540217.app748421;

/**
 * A live stream's status as its SHOUTCAST server's 7.html page gives it. online is the stream
 * status flag (non-zero while a source is connected).
 */
public class TrackInfo2
{
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	TrackInfo2(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle)
	{
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one shared "no info" instance; callers compare with it by identity. */
	public static TrackInfo2 empty()
	{
		return EMPTY;
	}

	/** What the stream is playing now. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
