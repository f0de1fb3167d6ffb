/*
 * Runs playlist load, save and expand requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Every step moves a PlaylistStatus through LOADING,
 * SAVING or EXPANDING to an outcome, and each change is written to private shared preferences so
 * the static getStatus helpers can read it with only a context. A successful load or expand stores
 * its result in a static field, which the save and expand actions later read, so they need an
 * earlier load or setLoadedPlaylist. Cancel intents are handled in onStartCommand while an earlier
 * request may still be running, and onHandleIntent checks the cancel flags after the work to
 * report CANCELLED_* instead of a result.
 */
package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaflorida.Playlist.PlaylistExpander;
import com.ixlevan.usaflorida.Playlist.PlaylistLoader;
import com.ixlevan.usaflorida.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Radio97964_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent picks its branch by these action strings, except CANCEL, which takes effect
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
	 * onDestroy read and change them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	
	/**
	 * Keys for the extras read in onHandleIntent; EXTRA_STATUS carries a PlaylistStatus name in
	 * error and not-loaded broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
	 * get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcaster;

	private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97964.PlaylistManager";
	
	static final String KEY_MANAGER_STATUS = "STATUS";
	private static final PlaylistStatus DEFAULT_MANAGER_STATUS = PlaylistStatus.UNKNOWN;
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent has no max age extra.
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // by default, stale after 24 hours

	/**
	 * Static so the playlist outlives this service instance and is shared by the static accessors
	 * and the save and expand actions.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * In-memory copy for this instance; other components read the persisted value through
	 * getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio97964_PlaylistManager ()
	{
		super("Radio97964_PlaylistManager");
	}

	/**
	 * The field is set first and then persisted with a synchronous commit, so a getStatus call
	 * made right after sees the new value.
	 */
	private void setStatus (PlaylistStatus s)
	{
		status = s;
		putStatus(KEY_MANAGER_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus s)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, s.name());
				
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell a failure from a cancel; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		
		// Created here because it needs a context; every broadcast in this service goes through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while onHandleIntent is still busy; the cancel intent is still passed to super and
	 * arrives in onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					// The loader is signalled by setting its state field directly, which its
					// isCancelled check reads.
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy ()
	{
		// While the status is SAVING the loader is left alone so a save can finish; the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) // let the saving finish
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))  // don't forcibly stop if already too far along
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null  && (expander.isPending() || expander.isRunning()))  // don't forcibly stop if already too far along
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context
	 *        the context
	 * @param filename
	 *        the filename
	 * @return an intent for loading a playlist.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97964_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
		// intent are never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * These read the persisted status, so they report the last value written even when no service
	 * instance exists.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist (Playlist p)
	{
		loadedPlaylist = p;
	}

	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// UNKNOWN is returned when the key was never written; valueOf throws if the stored string
		// names no PlaylistStatus constant.
		PlaylistStatus status = DEFAULT_MANAGER_STATUS;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_MANAGER_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_MANAGER_STATUS, DEFAULT_MANAGER_STATUS.name()));
		}
		
		return status;
	}

	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Null playlist or empty filename gives ERROR_SAVING without touching the loader; otherwise a
	 * loader wrapping the playlist writes it, giving SAVED and a saved broadcast, or ERROR_SAVING
	 * and an error broadcast on IOException.
	 */
	private void savePlaylist (Playlist p, String filename)
	{
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(p);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved (String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist only when it is fresh; it returns null when the file is stale, missing,
	 * failed or the load was cancelled, and the status set here tells which.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis)
	{
		Playlist p = null;
		
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// get current time before loading file
				long currentTimeMillis = System.currentTimeMillis();

				// The time is read before loading, so time spent loading does not count toward the
				// file's age.
				loader.load(this, filename);
				// A cancelled load sets no status here, so the status stays LOADING and null is
				// returned. A failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileTimestamp = loader.timestamp;

					// check age of file using its timestamp and the optional maxAge
					long timeSinceMillis = currentTimeMillis - fileTimestamp;

					// if maxAge is greater than zero and the file's timestamp lies in the future
					// or further back than maxAge, the file is stale
					if (maxAgeMillis > 0 && (timeSinceMillis < 0 || timeSinceMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist, never a stale one.
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				// couldn't load, or parse
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding is true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to 24 hours, while createLoadIntent always puts 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist p = loadPlaylist(filename, maxAge);

				// if cancelled meanwhile, don't broadcast the result
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (p != null)
				{
					// keep a reference to the loaded Playlist object in memory (static to class)
					if (p != null)
					{
						// let recipient know we're done
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						
						// loadedPlaylist is replaced only on success; a failed or stale load
						// leaves the previous playlist in place.
						loadedPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(CATEGORY_DEFAULT);
					// Status here is the outcome set in loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Only the filename comes from the intent; the playlist is whatever was last
				// loaded or expanded, and null gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist p =  loadedPlaylist;
				if (p == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = p.id;
				
				// All four array ids should be supplied; a missing extra defaults to 0, which is
				// passed straight to getStringArray.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A save needs the flag and a non-empty filename; a null filename passes this
				// test, and savePlaylist then sets ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// The cancel flag is checked before any resources are read, so a cancelled expand
				// does no work.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, p.id);
					return;
				}
				else if (p != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The expander takes id, name and the other metadata from the loaded
						// playlist, and build returns a new Playlist.
						expander = new PlaylistExpander(p.id, p.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descsId);
							String[] trackTypes = res.getStringArray(typesId);
	
							expander.description = p.description;
							expander.author = p.author;
							expander.category = p.category;
							expander.source = p.source;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel from onStartCommand or onDestroy can end expand early; any partial
				// result is discarded.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(p);

					// now that we've expanded it, broadcast that we're done
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later save action
						// writes the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding)
					{
						// save the expanded playlist under the filename from the intent
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// already handled in onStartCommand
			}
		}
	}
}
