package com.mivorio.dev540217.app748421;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's status page, <scheme>://<host>:<port>/7.html.
 * A SHOUTCAST server writes it as
 * <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>,
 * where only the song title may hold commas. A failed fetch or an unreadable page gives
 * TrackInfo2.empty().
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo2>
{
	public MetadataTask(TaskCallback<TrackInfo2> callback)
	{
		super(callback);
	}

	@Override
	protected TrackInfo2 doInBackground(String... streamUrls)
	{
		try
		{
			URL stream = new URL(streamUrls[0]);
			HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();

			// SHOUTCAST sends the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			try
			{
				InputStream in = connection.getInputStream();
				String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				in.close();

				int start = page.indexOf("<body>");
				int end = page.indexOf("</body>");

				if (start < 0 || end < start)
					return TrackInfo2.empty();

				String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);

				return new TrackInfo2(number(fields[1]), number(fields[0]), number(fields[4]), number(fields[2]), number(fields[3]), number(fields[5]), fields[6]);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			// No server, an error status, no body or too few fields
			return TrackInfo2.empty();
		}
	}

	private static int number(String field)
	{
		return Integer.parseInt(field.trim());
	}
}
