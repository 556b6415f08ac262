package com.mivorio.dev540217.app748421;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's media hosts: a small HTTP server on the loopback address that serves the
 * files under stubs/media (remote audio files, a live stream's status page, podcast feeds) with
 * their Content-Type. The playlists' remote addresses name http://localhost:18347/. Started by the
 * tests and by the start command; not part of the app.
 */
public final class MediaServer
{
	public static final int PORT = 18347;
	public static final String BASE_URL = "http://localhost:" + PORT + "/";

	private static final String REQUESTS = "media.requests:";

	private static HttpServer server;

	private MediaServer()
	{
	}

	/** Starts the server once per process; later calls do nothing. */
	public static synchronized void start() throws IOException
	{
		if (server != null)
		{
			return;
		}
		final File root = new File(System.getProperty("media.root", "stubs/media")).getAbsoluteFile();
		try
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		}
		catch (BindException e)
		{
			// Each Robolectric sandbox loads this class anew; the first one's server serves them all.
			return;
		}
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				System.setProperty(REQUESTS + path, String.valueOf(requests(path) + 1));
				File file = new File(root, path).getCanonicalFile();
				if (!file.getPath().startsWith(root.getPath()) || !file.isFile())
				{
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	/**
	 * How many requests the path has had. The count is a system property, so every sandbox's copy
	 * of this class reads the one that the serving copy keeps.
	 */
	public static int requests(String path)
	{
		return Integer.getInteger(REQUESTS + path, 0);
	}

	static String contentType(String name)
	{
		if (name.endsWith(".mp3"))
		{
			return "audio/mpeg";
		}
		if (name.endsWith(".xml") || name.endsWith(".rss"))
		{
			return "application/rss+xml";
		}
		if (name.endsWith(".html"))
		{
			return "text/html";
		}
		return "application/octet-stream";
	}
}
