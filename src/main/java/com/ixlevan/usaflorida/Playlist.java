package com.ixlevan.usaflorida;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's list of tracks with a current index, its shuffle and repeat modes and the playback
 * state of the service that plays it. Built by a PlaylistExpander, saved and loaded by a
 * PlaylistLoader. Two playlists with the same id are the same playlist (isSameAs), even when they
 * are different objects, as after a reload or a new expansion.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * Where the list comes from: AUTOMATIC lists are made by the app from the station's arrays.
	 */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/**
	 * Why next is called: MANUAL for the user's Next, AUTOMATIC when a track has ended. Only an
	 * AUTOMATIC advance keeps repeating a ONE_TRACK playlist on its track.
	 */
	public enum AdvanceReason
	{
		MANUAL,
		AUTOMATIC
	}

	/** Stations use the class name of their activity. */
	public final String id;
	public final String name;
	public final String description;
	public final String author;
	public final String category;
	/** Asset folder that asset tracks are relative to; null or empty for none. */
	public final String folder;
	public final PlaylistSource source;

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Kept in step by AudioService while it holds this playlist. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;

	/** -1 while no track is current. */
	private int currentIndex = -1;

	private final Random random = new Random();

	private Playlist(String id, String name, String description, String author, String category,
			String folder, PlaylistSource source, List<AudioItem> items)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.author = author;
		this.category = category;
		this.folder = folder;
		this.source = source;
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	/**
	 * The track at index, or null when index is out of range.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The uri of the track at index, or null when index is out of range.
	 */
	public String getUri(int index)
	{
		final AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return (index == currentIndex) && isValidIndex(index);
	}

	/**
	 * The current track, or null when there is none.
	 */
	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * The index of the first track that isSameAs item, or -1.
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first track with this uri, or -1.
	 */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same playlist: the same id.
	 */
	public boolean isSameAs(Playlist other)
	{
		return (other != null) && TextUtils.equals(id, other.id);
	}

	/**
	 * Moves to the next track. An AUTOMATIC advance on a ONE_TRACK playlist stays on its track.
	 * SHUFFLE picks another track at random. Otherwise the index goes up by one and past the last
	 * track wraps to the first only with ALL_TRACKS.
	 *
	 * @return false when there is no next track; the index is then unchanged
	 */
	public boolean next(AdvanceReason reason)
	{
		final int count = items.size();
		if (count == 0)
		{
			return false;
		}
		if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK)
				&& isValidIndex(currentIndex))
		{
			return true;
		}

		int index;
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (count > 1))
		{
			index = otherRandomIndex();
		}
		else
		{
			index = currentIndex + 1;
			if (index >= count)
			{
				if (repeatMode != RepeatMode.ALL_TRACKS)
				{
					return false;
				}
				index = 0;
			}
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Moves to the previous track: at random with SHUFFLE, otherwise down by one, wrapping from
	 * the first track to the last only with ALL_TRACKS.
	 *
	 * @return false when there is no previous track; the index is then unchanged
	 */
	public boolean previous()
	{
		final int count = items.size();
		if (count == 0)
		{
			return false;
		}

		int index;
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (count > 1))
		{
			index = otherRandomIndex();
		}
		else
		{
			index = currentIndex - 1;
			if (index < 0)
			{
				if (repeatMode != RepeatMode.ALL_TRACKS)
				{
					return false;
				}
				index = count - 1;
			}
		}
		currentIndex = index;
		return true;
	}

	private int otherRandomIndex()
	{
		final int count = items.size();
		int index = random.nextInt(count);
		if (index == currentIndex)
		{
			index = (index + 1 + random.nextInt(count - 1)) % count;
		}
		return index;
	}

	/**
	 * True when the station's arrays hold a track that must be expanded before it can be played:
	 * a "stream" whose file is a .pls or .m3u playlist. Such a list is loaded, expanded and saved
	 * by the station's PlaylistManager; any other list is built at once with addTracks.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesResId);
		final String[] files = res.getStringArray(filesResId);

		for (int i = 0; (i < types.length) && (i < files.length); i++)
		{
			if (isPlaylistFile(types[i], files[i]))
			{
				return true;
			}
		}
		return false;
	}

	private static final String TYPE_STREAM = "stream";

	private static AudioItem.TrackType toTrackType(String type)
	{
		return TYPE_STREAM.equals(type) ? AudioItem.TrackType.LIVE_STREAM
				: AudioItem.TrackType.FILE;
	}

	private static boolean isPlaylistFile(String type, String file)
	{
		if (!TYPE_STREAM.equals(type) || (file == null))
		{
			return false;
		}
		final String path = Uri.parse(file).getPath();
		if (path == null)
		{
			return false;
		}
		final String lowerPath = path.toLowerCase(Locale.US);
		return lowerPath.endsWith(".pls") || lowerPath.endsWith(".m3u");
	}

	/**
	 * Builds a Playlist. In an activity: the template (folder, id, source, modes) and, for a list
	 * that is not expandable, its tracks from the resource arrays (addTracks). In a
	 * PlaylistManager: the tracks of an expandable list (expand), which fetches each .pls or .m3u
	 * file and puts a live-stream track for every stream it names. expand runs on a worker thread
	 * and can be cancelled from another one.
	 */
	public static class PlaylistExpander
	{
		/** Becomes the playlist's folder. */
		public String path;
		/** Becomes the playlist's id. */
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String category;

		private final String name;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		private enum State
		{
			PENDING,
			RUNNING,
			FINISHED,
			CANCELLED,
			FAILED
		}

		private volatile State state = State.PENDING;

		private static final int TIMEOUT_MILLIS = 15000;

		public PlaylistExpander(Context context)
		{
			this(null, null);
		}

		/**
		 * For a new expansion of the playlist with this id and name.
		 */
		public PlaylistExpander(String id, String name)
		{
			this.ownerClassName = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four parallel string arrays as they are, without fetching.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId)
		{
			final Resources res = context.getResources();
			final String[] files = res.getStringArray(filesResId);
			final String[] titles = res.getStringArray(titlesResId);
			final String[] descriptions = res.getStringArray(descriptionsResId);
			final String[] types = res.getStringArray(typesResId);

			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
						toTrackType(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four parallel arrays, each .pls or .m3u stream expanded into the
		 * streams it names. A failed fetch, or a playlist file naming no stream, fails the whole
		 * expansion, and build then returns null. Stops early when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types)
		{
			if (!start())
			{
				return this;
			}
			try
			{
				for (int i = 0; (i < files.length) && (state == State.RUNNING); i++)
				{
					if (isPlaylistFile(types[i], files[i]))
					{
						final List<String> streams = readStreams(files[i]);
						if (streams.isEmpty())
						{
							throw new IOException("No stream in " + files[i]);
						}
						for (String stream : streams)
						{
							items.add(new AudioItem(stream, titles[i], descriptions[i], null,
									null, null, AudioItem.TrackType.LIVE_STREAM));
						}
					}
					else
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], null,
								null, null, toTrackType(types[i])));
					}
				}
				finish(State.FINISHED);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				finish(State.FAILED);
			}
			return this;
		}

		/**
		 * The playlist, or null when the expansion failed or was cancelled.
		 */
		public Playlist build()
		{
			if ((state == State.FAILED) || (state == State.CANCELLED))
			{
				return null;
			}
			final Playlist playlist = new Playlist(ownerClassName, name, description, author,
					category, path, source, items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public synchronized void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		private synchronized boolean start()
		{
			if (state == State.CANCELLED)
			{
				return false;
			}
			state = State.RUNNING;
			return true;
		}

		// A cancel that came in while running is kept.
		private synchronized void finish(State end)
		{
			if (state == State.RUNNING)
			{
				state = end;
			}
		}

		/**
		 * Fetches a .pls (FileN=url lines) or .m3u (url lines, # for comments) file and returns the
		 * stream URLs it names, resolved against its own URL.
		 */
		private static List<String> readStreams(String location) throws IOException
		{
			final URL base = new URL(location);
			final boolean pls = base.getPath().toLowerCase(Locale.US).endsWith(".pls");
			final List<String> streams = new ArrayList<String>();

			final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try
			{
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try
				{
					String line;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						final int equals = line.indexOf('=');
						if (pls)
						{
							if (line.regionMatches(true, 0, "File", 0, 4) && (equals > 4))
							{
								streams.add(new URL(base, line.substring(equals + 1).trim())
										.toString());
							}
						}
						else if ((line.length() > 0) && !line.startsWith("#"))
						{
							streams.add(new URL(base, line).toString());
						}
					}
				}
				finally
				{
					reader.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
			return streams;
		}
	}

	/**
	 * Saves a playlist to an app file as JSON with the time of the save, and loads it back. The
	 * PlaylistManager runs it on its worker thread and may set state to CANCELLED from the main
	 * thread; a cancelled load keeps that state.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			LOADING,
			SAVING,
			FINISHED,
			CANCELLED,
			FAILED
		}

		public volatile LoaderState state = LoaderState.PENDING;

		/** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		/**
		 * For saving this playlist.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist and its timestamp from the app file. A file that does not hold a
		 * playlist leaves the loader failed without throwing.
		 *
		 * @throws java.io.FileNotFoundException when no such file has been saved
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (!begin(LoaderState.LOADING))
			{
				return;
			}
			try
			{
				final JSONObject json = new JSONObject(readFile(context, filename));
				timestamp = json.getLong(KEY_TIMESTAMP);
				playlist = fromJson(json);
				end(LoaderState.LOADING, LoaderState.FINISHED);
			}
			catch (final JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
				end(LoaderState.LOADING, LoaderState.FAILED);
			}
			catch (final IOException e)
			{
				end(LoaderState.LOADING, LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * The playlist that load read, or null.
		 */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/**
		 * Writes the playlist with the current time as its timestamp, replacing the file. A save
		 * runs to its end even when cancelled.
		 */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			final long now = System.currentTimeMillis();
			try
			{
				final byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				timestamp = now;
				end(LoaderState.SAVING, LoaderState.FINISHED);
			}
			catch (final JSONException e)
			{
				end(LoaderState.SAVING, LoaderState.FAILED);
				throw new IOException(e);
			}
			catch (final IOException e)
			{
				end(LoaderState.SAVING, LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return (state == LoaderState.LOADING) || (state == LoaderState.SAVING);
		}

		private synchronized boolean begin(LoaderState running)
		{
			if (state == LoaderState.CANCELLED)
			{
				return false;
			}
			state = running;
			return true;
		}

		private synchronized void end(LoaderState running, LoaderState end)
		{
			if (state == running)
			{
				state = end;
			}
		}

		private static String readFile(Context context, String filename) throws IOException
		{
			final InputStream in = context.openFileInput(filename);
			try
			{
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				return bytes.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}

		private static final String KEY_TIMESTAMP = "timestamp";
		private static final String KEY_ITEMS = "items";

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put(KEY_TIMESTAMP, timestamp);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("category", playlist.category);
			json.put("folder", playlist.folder);
			json.put("source", playlist.source.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);

			final JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				final JSONObject jsonItem = new JSONObject();
				jsonItem.put("uri", item.uri);
				jsonItem.put("title", item.title);
				jsonItem.put("description", item.description);
				jsonItem.put("artist", item.artist);
				jsonItem.put("album", item.album);
				jsonItem.put("year", item.year);
				jsonItem.put("type", item.type.name());
				items.put(jsonItem);
			}
			json.put(KEY_ITEMS, items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			final JSONArray jsonItems = json.getJSONArray(KEY_ITEMS);
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < jsonItems.length(); i++)
			{
				final JSONObject jsonItem = jsonItems.getJSONObject(i);
				items.add(new AudioItem(optString(jsonItem, "uri"), optString(jsonItem, "title"),
						optString(jsonItem, "description"), optString(jsonItem, "artist"),
						optString(jsonItem, "album"), optString(jsonItem, "year"),
						AudioItem.TrackType.valueOf(jsonItem.getString("type"))));
			}

			final Playlist playlist = new Playlist(optString(json, "id"),
					optString(json, "name"), optString(json, "description"),
					optString(json, "author"), optString(json, "category"),
					optString(json, "folder"), PlaylistSource.valueOf(json.getString("source")),
					items);
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			return playlist;
		}

		// A null value is not written, so a missing key reads back as null.
		private static String optString(JSONObject json, String key)
		{
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
