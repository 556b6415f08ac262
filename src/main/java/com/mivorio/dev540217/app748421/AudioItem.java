package com.mivorio.dev540217.app748421;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The url is a path relative to the playlist folder for an asset, or a
 * remote address for a file or a live stream.
 */
public class AudioItem implements Parcelable
{
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	public String url;
	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public TrackType source;

	public AudioItem(String url, String title, String description, TrackType source)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The shared "no item" instance. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return source == TrackType.ASSET;
	}

	/** A remote file can be saved to the cache; an asset or a live stream cannot. */
	public boolean isDownloadable()
	{
		return source == TrackType.REMOTE;
	}

	/** Only public addresses are added to a shared text. */
	public boolean showsUrl()
	{
		return !isAsset() && !TextUtils.isEmpty(url);
	}

	public boolean isSameTrack(AudioItem other)
	{
		return other != null && TextUtils.equals(url, other.url) && source == other.source;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.isSameTrack(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), null, null, null);
			item.title = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.source = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
