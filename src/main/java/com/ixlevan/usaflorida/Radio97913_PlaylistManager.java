/*
 * An IntentService that loads a cached playlist from a file, expands a loaded playlist from
 * string-array resources, and saves playlists, reporting each outcome through local broadcasts.
 * onHandleIntent handles intents one at a time on the worker thread. onStartCommand sees a cancel
 * intent on the main thread, where it sets the volatile cancelled flag and flags the current
 * loader or expander. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static status helpers can read it from any ContextWrapper. The playlist from
 * a successful load or expand is kept in the static currentPlaylist, so an expand or save acts on
 * whatever the last load, expand or setCurrentPlaylist left there.
 */
package com.ixlevan.usaflorida;

import static com.ixlevan.usaflorida.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97913_PlaylistManager
extends IntentService
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it is delivered only inside
		// the app's own process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// A cancel is caught here on the main thread because onHandleIntent may still be busy
			// with an earlier intent and would only see this one after that intent finishes.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued,
				// and onDestroy then repeats the cancellation of any running loader or expander.
				stopSelf();
			}
		}
		// The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * If we are not in the SAVING state, cancel loading playlist.
	 */
	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loader field for the save, so skipping it in SAVING lets a save
		// in progress finish. The expander below is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	public Radio97913_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio97913_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the extras are checked, so isLoadingOrExpanding is
				// true for the whole load.
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_ID);
				// Without the extra the limit is one day; createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
						DEFAULT_MAX_AGE_IN_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

					// Cancellation is checked before the result, so a playlist returned just
					// before the cancel is dropped and reported as CANCELLED_LOADING. The expander
					// test uses the expander left by the last expand run.
					if (cancelled)
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loader != null && loader.isCancelled())
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist; the intent itself carries
							// only its id.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME_ID, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS_ID, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME_ID, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);
				String playlistId = null;
				// The static field is read once, so the rest of the expansion uses one playlist
				// even if setCurrentPlaylist replaces it meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null)
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = loadedPlaylist.id;
					// An absent extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME_ID);
					// Only an empty name is excluded here. With a null filename and the flag true,
					// shouldSave is true and savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// The return skips the status checks below, so a cancel seen here produces
					// exactly one error broadcast.
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						final Resources res = getResources();

						if (res != null)
						{
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while expand() runs; the loaded playlist's metadata is
							// copied onto it first.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.name);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.source = loadedPlaylist.source;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel made during expand() wins over a playlist that was built anyway.
					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(EXPANDED);

						// AudioService receives the playlist as it was loaded, before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later ACTION_SAVE writes the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;		
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs in the same worker call after the broadcast, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (shouldSave)
						{
							savePlaylist(expandedPlaylist,
									filename);
						}
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);
				final Playlist loaded = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME_ID);

				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(loaded, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only if it loads, is not cancelled and is fresh enough. Otherwise it
	 * returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND, or left at LOADING
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;

		// The loader is stored in the field before loading so a cancel from onStartCommand can
		// flag it mid-load.
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
		{
			return null;
		}

		// FileNotFoundException is a subclass of IOException, so its catch must stay first to map
		// a missing file to NOT_FOUND rather than ERROR_LOADING.
		try
		{
			// The time is taken before the load, so the load's own duration does not count toward
			// the playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				// Not loaded
				if (loader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}
			else
			{
				// Example: with a limit of 86,400,000 ms (one day) and a timestamp 25 hours old,
				// age is 90,000,000, which exceeds the limit, so the result is STALE and null. A
				// timestamp in the future gives a negative age and is also stale, and a limit of 0
				// or less skips the check.
				final long age = now - loader.timestamp;
				if (maxAgeInMillisecs > 0
						&& (age < 0 || age > maxAgeInMillisecs))
				{
					setStatus(STALE); // Ignore (expired) cached playlist
				}
				else
				{
					playlist = loader.getPlaylist(this);
					setStatus(FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (final FileNotFoundException e)
		{
			setStatus(NOT_FOUND); // Have no cached playlist to use
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(SAVING);
			// The loader field now wraps the playlist being saved, and onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/*
	 * Keeps the status in memory and in shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	// Store the status under the given key in shared preferences.
	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		// The preference file name must match the one in getStatus, or the status written here
		// will not be read there.
		SharedPreferences prefs = getSharedPreferences(
				"com.ixlevan.usaflorida.Radio97913.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so getStatus called right after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Actions and broadcasts are built from this prefix, so a receiver must use it to match the
	 * broadcast action strings.
	 */
	public static String getActionPrefix()
	{
		return "com.ixlevan.usaflorida.Radio97913.PlaylistManager.";
	}

	// Return the status of the PlaylistManager from shared preferences. If there are no
	// preferences, return the UNKNOWN status.
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixlevan.usaflorida.Radio97913.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes the intent go to this service.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Radio97913_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME_ID, filename);
		// No maximum age.
		loadIntent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);

		return loadIntent;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == EXPANDING;
	}
	
	/**
	 * This reads from preferences, so the last recorded status is returned even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * The status extra comes from the field, so callers set the status first. A null filename or
	 * id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS_ID, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME_ID, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME_ID, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
	 * main thread flag it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread and read on the worker thread. Nothing in this class resets it, so it
	 * stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives any single instance of the service.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED = getActionPrefix()
	+ "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	// Extras use a different prefix from actions and broadcasts.
	private static final String EXTRA_FILENAME_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS =
			"com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

	private final static String STATUS = "STATUS";
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = DateUtils.DAY_IN_MILLIS; // 24 hours
}
