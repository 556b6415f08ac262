package com.mivorio.dev540217.app748421;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a packaged audio file. The result holds title, artist, album and year (null
 * where the file has no such tag), or is null when the file cannot be read. The descriptor is
 * closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem>
{
	public AssetTrackInfoTask(TaskCallback<AudioItem> callback)
	{
		super(callback);
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... files)
	{
		AudioItem tags = new AudioItem(null, null, null, TrackType.ASSET);

		try
		{
			InputStream in = files[0].createInputStream();

			try
			{
				Id3Reader.read(in, files[0].getLength(), tags);
			}
			finally
			{
				in.close();
			}
			return tags;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
