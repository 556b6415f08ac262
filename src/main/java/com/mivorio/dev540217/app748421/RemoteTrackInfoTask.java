package com.mivorio.dev540217.app748421;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file from the start of its download. The result holds title,
 * artist, album and year (null where the file has no such tag), or is null when the download
 * fails.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, AudioItem>
{
	public RemoteTrackInfoTask(TaskCallback<AudioItem> callback)
	{
		super(callback);
	}

	@Override
	protected AudioItem doInBackground(String... urls)
	{
		AudioItem tags = new AudioItem(urls[0], null, null, TrackType.REMOTE);

		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(urls[0]).openConnection();

			try
			{
				InputStream in = connection.getInputStream();

				// Only the first Id3Reader.HEAD_SIZE bytes are read
				Id3Reader.read(in, -1, tags);
				in.close();
			}
			finally
			{
				connection.disconnect();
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
