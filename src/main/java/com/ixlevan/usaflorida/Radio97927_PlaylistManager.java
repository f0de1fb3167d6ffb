/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, with the intent
 * action choosing the work and the extras carrying a filename, a maximum age and resource ids.
 * Each step records its progress as a PlaylistStatus, kept in a volatile field and also written to
 * private SharedPreferences, so the static query methods can read it from any context without a
 * reference to the service. Results go out as local broadcasts. Before a loaded or expanded
 * playlist is announced, it is stored in a static slot that getLoadedPlaylist returns. A cancel
 * intent is acted on in onStartCommand on the main thread, ahead of queued work, by marking the
 * current loader and expander cancelled so the worker reports a cancelled status.
 */
package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 Load, save, and expand playlists.
 Work is done by a service to avoid blocking the UI thread.
 */
//---------------------------------------------------------------------------------------------------------------------------------
public class Radio97927_PlaylistManager extends IntentService
//---------------------------------------------------------------------------------------------------------------------------------
{
	// intent actions
	private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.action.SAVE";
	/**
	 * onStartCommand acts on this action; onHandleIntent also receives it but does nothing with
	 * it.
	 */
	private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.action.CANCEL";

	// intent extras
	private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	/**
	 * A maximum age of zero or less turns off the staleness check in loadPlaylist; when the extra
	 * is absent, onHandleIntent uses 86,400,000 ms (one day).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

	// broadcast intent actions
	private static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.ERROR";

	// SharedPreferences constants
	private static final String prefix = "com.ixlevan.usaflorida.Radio97927.PlaylistManager.";
	/**
	 * PREFS_STATUS is the only key written to this file, holding the name of the last status set.
	 */
	private static final String PREFS_FILE = "com.ixlevan.usaflorida.Radio97927.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	// the currently loaded playlist
	private static Playlist loadedPlaylist = null;

	// instance variables
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * playlistStore and expander are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and broadcastPlaylistNotLoaded
	 * read it to tell receivers which step ended how.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on a cancel intent and never reset, so once set, later loads and
	 * expands in this instance that pass their input checks report a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// constructor wants a name
	public Radio97927_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio97927_PlaylistManager");
	}

	// return status or default from persistent storage
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		// The stored name is turned back into the enum with valueOf; with nothing stored UNKNOWN
		// comes back. For example, after a load of a current file the stored "FRESH" yields FRESH.
		return (null != prefs && prefs.contains(PREFS_STATUS))
			? PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()))
			: fallback;
	}

	// format and return load intent
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio97927_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so the playlist is returned however old its file is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load
		return intent;
	}

	// return the preferences prefix
	public static String getPrefix()
	{
		return prefix;
	}

	// return the loaded playlist
	static Playlist getLoadedPlaylist()
	{
		// Null until a load or expansion is broadcast or setLoadedPlaylist runs; shared by all
		// callers through the static field.
		return loadedPlaylist;
	}

	// return true if playlist is being expanded
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (PlaylistStatus.EXPANDING == readStatus(ctx));
	}

	// return true if playlist is being loaded or expanded
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		// Reads preferences rather than the field, so callers see the last value written by any
		// service instance, including one that has finished.
		PlaylistStatus status = readStatus(ctx);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	// return true if playlist is saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	// initialize the broadcast manager
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// cancel the loading or expanding still in progress
	@Override
	public void onDestroy()
	{
		// A save in progress is left alone so its write is not flagged cancelled; only an active
		// or pending load is stopped, through the loader's state.
		if (PlaylistStatus.SAVING != status && null != playlistStore && (playlistStore.isRunning() || playlistStore.isPending()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	// action depends on intent action received
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
		{
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
			// A missing or empty filename fails before any loader is made; a null name also leaves
			// the filename extra out of the error broadcast.
			if (null == filename || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist plLoaded = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist returns, so a cancel arriving mid-load reports
			// CANCELLED_LOADING even if a playlist was produced; a cancelled expander from earlier
			// work counts too.
			if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != expander && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (null != plLoaded)
			{
				broadcastPlaylistLoaded(plLoaded, filename);
			}
			else
			{
				// A null result without cancellation means the file was stale, missing or failed;
				// the not-loaded broadcast carries that status.
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist in the static slot, so a load or setLoadedPlaylist
			// must come first, otherwise ERROR_EXPANDING.
			Playlist plLoaded = loadedPlaylist;
			if (null == plLoaded)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			// Kept so that each error broadcast below can name the playlist being expanded.
			String lastWorkingPlaylistId = plLoaded.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFn = intent.getStringExtra(EXTRA_FILENAME);
			// Needs the SAVE_AFTER_EXPANDING extra true and a filename other than ""; a null
			// filename passes this test and then fails in savePlaylist with ERROR_SAVING.
			boolean saveIt = (!"".equals(saveFn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastWorkingPlaylistId);
				return;
			}
			else if (null != getResources())
			{
				// The expander takes the loaded playlist's id, name, author, category, description
				// and source, plus four string arrays from resources for files, titles,
				// descriptions and track types; build then yields the expanded playlist.
				expander = new Playlist.PlaylistExpander(lastWorkingPlaylistId, plLoaded.name);
				if (null != expander)
				{
					String[] fnArray = getResources().getStringArray(filesResId);
					String[] titleArray = getResources().getStringArray(titlesResId);
					String[] descrArray = getResources().getStringArray(descrsResId);
					String[] trackTypeArray = getResources().getStringArray(trackTypeResId);
					expander.author = plLoaded.author;
					expander.category = plLoaded.category;
					expander.description = plLoaded.description;
					expander.source = plLoaded.source;
					Playlist.PlaylistExpander pex = expander.expand(fnArray, titleArray, descrArray, trackTypeArray);
					expandedPlaylist = pex.build();
				}
			}
			// Checked after expand returns, so a cancel during expansion wins over a built result.
			if (null != expander && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastWorkingPlaylistId);
			}
			else if (null != expandedPlaylist)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// Order: EXPANDED status, AudioService notice, then the broadcast, which also
				// swaps the static playlist for the expanded one; the optional save comes last and
				// moves status to SAVING, then SAVED or ERROR_SAVING.
				AudioService.onPlaylistExpanded(plLoaded);
				broadcastExpandedPlaylistLoaded(expandedPlaylist);
				if (saveIt)
				{
					savePlaylist(expandedPlaylist, saveFn);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, lastWorkingPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is in the static slot; with none, savePlaylist sets
			// ERROR_SAVING.
			Playlist plLoaded = loadedPlaylist;
			savePlaylist(plLoaded, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	// load and return playlist; set status based on errors
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist plLoaded = null;
		// A fresh loader per load replaces the previous one, so onStartCommand and onDestroy act
		// on the current load.
		playlistStore = new Playlist.PlaylistLoader();
		if (null == playlistStore)
		{
			return plLoaded;
		}
		try
		{
			long currTime = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// A cancelled or failed load returns null. A cancelled load leaves the status as the
			// caller set it, and a failed one sets ERROR_LOADING.
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
			{
				long fileTime = playlistStore.timestamp;
				// Age is measured from the time read before loading. Example: time 10,000, file
				// timestamp 4,000, age 6,000; with a maximum of 5,000 the status is STALE and null
				// is returned, while with a maximum of 0 the playlist is returned as FRESH. A
				// negative age, from a timestamp in the future, also counts as stale.
				long currAge = currTime - fileTime;
				// if modified long ago or modified time is in future and check not disabled
				if (maxAgeMillisecs > 0 && (currAge < 0 || currAge > maxAgeMillisecs))
				{
					// A stale file yields null, so the caller broadcasts not-loaded with STALE.
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					plLoaded = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(plLoaded);
				}
			}
			else if (playlistStore.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file maps to NOT_FOUND, apart from other IO failures, which map to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return plLoaded;
	}

	// handle a cancel command at once, then pass to base class
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Done here, on the main thread, because queued intents run one at a time and a
				// queued cancel would wait behind the running job. stopSelf leads to onDestroy,
				// and the base call still queues this intent, which onHandleIntent ignores.
				cancelled = true;
				if (null != playlistStore)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId); // will call onHandleIntent
	}

	// set playlist
	static void setLoadedPlaylist(Playlist pl)
	{
		// Any caller may replace the shared playlist; EXPAND and SAVE use whatever is present when
		// their intent is handled.
		loadedPlaylist = pl;
	}

	// save playlist
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, fails with ERROR_SAVING before anything is
		// written.
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A later cancel sets this saving loader's state, while onDestroy skips it as long as
		// status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (null == playlistStore)
		{
			return;
		}
		try
		{
			playlistStore.save(this, filename);
			// SAVED is persisted before the broadcast so receivers calling readStatus see it.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// set status value and persist it
	private void setStatus(PlaylistStatus _status)
	{
		this.status = _status;
		// Every change is written through to preferences so readStatus in other components sees
		// it.
		saveStatus(PREFS_STATUS, status);
	}

	// store status value in persistent storage
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (null == prefs)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (null != editor)
		{
			editor.putString(key, status.name());
			// commit writes synchronously on the worker thread, so the value is stored before the
			// next broadcast goes out.
			editor.commit();
		}
	}

	// create error intent and broadcast it
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failed step apart by the status name. playlistId is the id of the
		// playlist that was being expanded.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// broadcast playlist loaded intent
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (null == playlist)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so a receiver calling getLoadedPlaylist gets this playlist.
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	// broadcast expanded playlist loaded intent
	private void broadcastExpandedPlaylistLoaded(Playlist playlist)
	{
		if (null == playlist)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the shared playlist with the expanded one before receivers are told.
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	// create playlist-not-loaded intent and broadcast it
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Whatever loadPlaylist last set, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// create playlist-saved intent and broadcast it
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// No status extra is added; the action itself signals success.
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
