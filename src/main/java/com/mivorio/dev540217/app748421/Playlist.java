package com.mivorio.dev540217.app748421;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes, and the folder
 * that asset tracks live under. PlaylistExpander builds one from a screen's four track arrays,
 * PlaylistLoader saves it to and loads it from a JSON file. A screen and AudioService share one
 * instance once the screen has handed it over.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the list moves on: a request from the user, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** How the tracks of a playlist are produced. */
	public enum PlaylistSource { AUTOMATIC }

	/** The assets folder of the tracks listed in a screen's arrays. */
	static final String ASSET_FOLDER = "audio";

	public String id;
	public String title;
	public String folder;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String category;
	public PlaylistSource expandMode;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/** Called before a service's list is compared with a new one. There is nothing to prepare. */
	public static void prepare()
	{
	}

	/** True when a track of the arrays is a podcast feed, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TrackType.fromName(types[i]).isExpandable())
				return true;
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	/** The track at index, or null for an index outside the list. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** An index outside the list is ignored. */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameTrack(item))
				return i;
		}
		return -1;
	}

	public int indexOf(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).url, url))
				return i;
		}
		return -1;
	}

	/** Steps back one track. From the first track ALL_TRACKS goes to the last one. */
	public void previous()
	{
		if (currentIndex > 0)
			currentIndex--;
		else if (!items.isEmpty())
			currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
	}

	/**
	 * Moves on to the next track and returns whether there is one to play. A track that ends
	 * under ONE_TRACK is played again. At the end of the list ALL_TRACKS and ONE_TRACK go back to
	 * the first track, the list shuffled anew in SHUFFLE mode; OFF stays on the last track and
	 * returns false.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		if (currentIndex + 1 < items.size())
		{
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.OFF)
			return false;
		if (shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
		currentIndex = 0;
		return true;
	}

	/** Puts the tracks in a random order. The current track stays current at its new place. */
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/**
	 * True when other is this playlist, also when it was loaded or expanded again: the same id,
	 * which is the screen's playlist key.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** True only for this very instance. */
	public boolean matches(Object other)
	{
		return other == this;
	}

	/** True when other holds the same tracks in the same order. */
	public boolean hasSameTracks(Playlist other)
	{
		if (other == null || other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameTrack(other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Builds a playlist. A screen sets its key, modes and class name, fills it from its four track
	 * arrays with withResources and calls build. The playlist manager creates one with the id and
	 * title of the screen's list and calls expand on its worker thread, where each podcast feed
	 * becomes one remote track per episode; cancel() stops a running expansion from another
	 * thread.
	 */
	public static class PlaylistExpander
	{
		/** The screen's playlist key, which becomes the playlist's id. */
		public String path;
		public PlaylistSource expandMode;
		public String className;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String folder = ASSET_FOLDER;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String category;

		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** A screen's builder. The context is not kept. */
		public PlaylistExpander(Context context)
		{
			this(null, null);
		}

		public PlaylistExpander(String id, String title)
		{
			this.path = id;
			this.title = title;
		}

		/** Adds the tracks of a list without podcast feeds, so no network is used. */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId)
		{
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry, and for a podcast entry one remote track per episode of its
		 * feed. A feed that cannot be read fails the expansion, and build then returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (!moveTo(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING))
				return this;
			try
			{
				for (int i = 0; i < files.length && isRunning(); i++)
				{
					TrackType type = TrackType.fromName(types[i]);
					if (type.isExpandable())
						readFeed(files[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
				moveTo(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FINISHED);
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();
				moveTo(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		/** Reads an RSS feed: each item with an enclosure becomes a remote track. */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String itemTitle = null, itemDescription = null, itemUrl = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning();
					event = parser.next())
				{
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name))
					{
						inItem = true;
						itemTitle = itemDescription = itemUrl = null;
					}
					else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name))
						itemTitle = parser.nextText();
					else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name))
						itemDescription = parser.nextText();
					else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name))
						itemUrl = parser.getAttributeValue(null, "url");
					else if (event == XmlPullParser.END_TAG && "item".equals(name))
					{
						inItem = false;
						if (!TextUtils.isEmpty(itemUrl))
							items.add(new AudioItem(itemUrl, itemTitle, itemDescription, TrackType.REMOTE));
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** The playlist, or null when the expansion was cancelled or failed. */
		public Playlist build()
		{
			if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.title = title;
			playlist.folder = folder;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.category = category;
			playlist.expandMode = expandMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		public synchronized void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** A cancel that came first is not overwritten. */
		private synchronized boolean moveTo(PlaylistLoader.LoaderState from, PlaylistLoader.LoaderState to)
		{
			if (state != from)
				return false;
			state = to;
			return true;
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files directory. Loading
	 * takes two steps: load reads the file and sets timestamp, the time the file was saved;
	 * getPlaylist then returns the playlist. A state set to CANCELLED from another thread makes a
	 * running load end without a playlist.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private Playlist playlist;

		/** A loader. */
		public PlaylistLoader()
		{
		}

		/** A saver of playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException for a missing file, IOException for any other failure. */
		public void load(Context context, String filename) throws IOException
		{
			if (state != LoaderState.PENDING)
				return;
			state = LoaderState.RUNNING;
			try
			{
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; )
						text.write(buffer, 0, n);
				}
				finally
				{
					in.close();
				}
				if (state != LoaderState.RUNNING)
					return;
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				Playlist result = fromJson(json);
				synchronized (this)
				{
					if (state != LoaderState.RUNNING)
						return;
					timestamp = json.getLong("timestamp");
					playlist = result;
					state = LoaderState.FINISHED;
				}
			}
			catch (JSONException | RuntimeException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(filename + ": " + e, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** The playlist that load read, or null if it did not finish. */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				long now = System.currentTimeMillis();
				byte[] text = toJson(playlist).put("timestamp", now).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(text);
				}
				finally
				{
					out.close();
				}
				timestamp = now;
				state = LoaderState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items)
			{
				items.put(new JSONObject().put("url", item.url).put("title", item.title)
					.put("album", item.album).put("artist", item.artist).put("year", item.year)
					.put("description", item.description).put("source", item.source.name()));
			}
			return new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
				.put("description", p.description).put("author", p.author).put("imageUrl", p.imageUrl)
				.put("link", p.link).put("category", p.category)
				.put("expandMode", p.expandMode == null ? null : p.expandMode.name())
				.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
				.put("currentIndex", p.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.folder = json.optString("folder", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.link = json.optString("link", null);
			p.category = json.optString("category", null);
			if (json.has("expandMode"))
				p.expandMode = PlaylistSource.valueOf(json.getString("expandMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
					o.optString("description", null), TrackType.valueOf(o.getString("source")));
				item.album = o.optString("album", null);
				item.artist = o.optString("artist", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			p.currentIndex = json.getInt("currentIndex");
			if (!p.isValidIndex(p.currentIndex))
				p.currentIndex = p.items.isEmpty() ? -1 : 0;
			return p;
		}
	}
}
