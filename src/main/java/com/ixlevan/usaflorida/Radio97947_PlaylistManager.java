package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Specialized {@link IntentService} that runs asynchronously to load, expand and save a {@link Playlist}. The former is loaded from a
 * playlist file, and an expanded playlist is generated from string-array resources. The {@link Playlist} thus loaded/generated is
 * handed to the {@link AudioService}.
 */
public class Radio97947_PlaylistManager extends IntentService
{
	/**
	 * Common prefix of the actions and broadcasts handled by this service
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97947.PlaylistManager.";

	/**
	 * Name of the preferences file holding the persisted status
	 */
	private static final String PREFERENCES_NAME = "com.ixlevan.usaflorida.Radio97947.PlaylistManager";

	/**
	 * Default maximum age (one day) of a playlist file to be loaded
	 */
	private static final long MAX_AGE_DEFAULT_MILLISECS = 86400000L;

	/**
	 * Identifies the action to be taken
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = Radio97947_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Radio97947_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = Radio97947_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio97947_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = Radio97947_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Identifies data passed to and from this service
	 */
	private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Identifies fields used in the preferences data managed by this service
	 */
	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Current status of the loader/expander mechanism
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loaded {@link Playlist}
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Flag indicating that loading/expansion cancellation has been requested
	 */
	private volatile boolean cancelled;

	/**
	 * Utility for broadcasting messages
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Reference to {@link Playlist.PlaylistLoader} task in progress
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Reference to {@link Playlist.PlaylistExpander} task in progress
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Default Constructor
	 */
	public Radio97947_PlaylistManager()
	{
		// IntentService uses this name for its single worker thread, so every request below runs
		// one at a time on that thread.
		super(Radio97947_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Called during this service's construction to obtain the {@link LocalBroadcastManager} instance used to broadcast messages to other app
	 * components
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained once per service instance and used for every reply below, so it must exist
		// before the first request is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called during this service's destruction to cancel any in-progress load (unless saving) or expand operations
	 */
	@Override
	public void onDestroy()
	{
		// savePlaylist also keeps its writer in playlistLoader, so the loader is cancelled only
		// when no save is under way. An expansion is cancelled either way.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called during operation of this service to take appropriate action based on the given {@link Intent}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(Radio97947_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Load the requested playlist file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio97947_PlaylistManager.EXTRA_FILENAME);
				// Without this extra, files older than one day (86400000 ms) are refused.
				// createLoadIntent passes 0, which turns the age check off.
				final long expirationPeriodOverride = intent.getLongExtra(Radio97947_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
																																	Radio97947_PlaylistManager.MAX_AGE_DEFAULT_MILLISECS);
				// A null or empty filename ends in ERROR_LOADING and an error broadcast, without
				// any read being attempted.
				if(filename != null && !"".equals(filename))
				{
					final Playlist result = loadPlaylist(filename, expirationPeriodOverride);
					// A cancel can arrive from onStartCommand while the read runs on the worker
					// thread, so all three markers are checked after it returns. A cancelled load
					// reports an error even if a playlist was read.
					if(cancelled ||
							playlistLoader != null && playlistLoader.isCancelled() ||
							playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(result != null)
						{
							if(result != null)
							{
								final Intent reply = new Intent();
								reply.setAction(Radio97947_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								// The static reference is set before the reply, so receivers of
								// PLAYLIST_LOADED can fetch it with getLoadedPlaylist. Being
								// static, it outlives this service instance.
								Radio97947_PlaylistManager.loadedPlaylist = result;
								reply.putExtra(Radio97947_PlaylistManager.EXTRA_FILENAME, filename);
								reply.putExtra(Radio97947_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(reply);
							}
						}
						else
						{
							// A null result means the file was stale, not found or failed to read.
							// The status name lets receivers tell which.
							final Intent reply = new Intent();
							reply.setAction(Radio97947_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							reply.putExtra(Radio97947_PlaylistManager.EXTRA_STATUS, status.name());
							reply.putExtra(Radio97947_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(reply);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(Radio97947_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the static reference holds, either from an
				// earlier load or from setLoadedPlaylist. With none, it ends in ERROR_EXPANDING
				// with neither filename nor id.
				final Playlist loaded = Radio97947_PlaylistManager.loadedPlaylist;
				if(loaded != null)
				{
					final String loadedPlaylistId = loaded.id;
					// Each resource id must be supplied, because with the default 0 getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(Radio97947_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Radio97947_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(Radio97947_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(Radio97947_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Radio97947_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename forces saving off. A missing filename with the flag
					// set still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Radio97947_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
																																																false);
					Playlist result = null;
					// Once a cancel has been received, every later expansion in this instance
					// stops here.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else if(loaded != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							// The expander is stored in the field before building, so a cancel
							// from onStartCommand can reach it mid-build.
							playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
							if(playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(typesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = loaded.description;
								expander.author = loaded.author;
								expander.category = loaded.category;
								expander.source = loaded.source;
								result = expander.expand(files,
																					titles,
																					descs,
																					types)
																 .build();
							}
						}
					}

					// Checked after building, since a cancel can arrive from the main thread while
					// build runs.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if(result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loaded);
						if(result != null)
						{
							final Intent reply = new Intent();
							reply.setAction(Radio97947_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							Radio97947_PlaylistManager.loadedPlaylist = result;
							reply.putExtra(Radio97947_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(reply);
						}
						// The save runs on this worker thread after the EXPANDED reply. Its
						// outcome is reported separately, as SAVED or as an error.
						if(saveAfterExpanding)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(Radio97947_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null static playlist or a null or empty filename leads to ERROR_SAVING.
				savePlaylist(Radio97947_PlaylistManager.loadedPlaylist, intent.getStringExtra(Radio97947_PlaylistManager.EXTRA_FILENAME));
			}
			else if(Radio97947_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Do nothing; the cancel request was already handled in the onStartCommand() method.
			}
		}
	}

	/**
	 * Called when a request reaches this service, to handle cancellation requests right away
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while the worker may still be busy with an
			// earlier request, so cancellation is acted on here rather than when the cancel intent
			// is dequeued.
			if(Radio97947_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// This class only ever sets the flag to true, so it applies to every request this
				// instance handles afterwards.
				cancelled = true;

				// If there is one hanging around we need to cancel the playlist loader task...
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// If there is one hanging around we need to cancel the playlist expander...
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Shut this baby down
				stopSelf();
			}
		}
		// The super call queues the intent, so a cancel intent also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called in response to a request to load a {@link Playlist} from the given playlist file, unless the file is older than the given
	 * maximum age
	 */
	private Playlist loadPlaylist(final String filename, final long expirationPeriodOverrideMillisecs)
	{
		Playlist result = null;
		// The loader is stored in the field before reading, so a cancel or onDestroy can mark it
		// cancelled during the read.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before reading, so time spent reading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// Nothing to build
					if(playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					final long fileAge = (now - playlistLoader.timestamp);
					// Example: with a maximum of 86400000 ms, a file stamped 90000000 ms ago is
					// STALE and yields null. A future timestamp (negative age) is stale too, and a
					// maximum of 0 or less skips the check.
					if(expirationPeriodOverrideMillisecs > 0 && (fileAge < 0 || fileAge > expirationPeriodOverrideMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(final FileNotFoundException fnfe)
			{
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one to yield NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// The result is null unless the read succeeded, was not cancelled and the file was fresh.
		return result;
	}

	/**
	 * Sets the static {@link Playlist} reference
	 * 
	 * @param playlist
	 *          the playlist to set
	 */
	static void setLoadedPlaylist(final Playlist playlist)
	{
		Radio97947_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Saves the given Playlist instance
	 * 
	 * @param playlist
	 *          the {@link Playlist} to save
	 * @param filename
	 *          the name of the output file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistLoader, so onDestroy sees the writer and, with status SAVING,
			// leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch(final IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write. The error
		// carries the filename but no playlist id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		final String playlistId = null;
		broadcastError(filename, playlistId);
	}

	/**
	 * Broadcasts a saved playlist event
	 * 
	 * @param filename
	 *          the playlist filename where a {@link Playlist} was saved
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(Radio97947_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Radio97947_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Returns an {@link Intent} appropriate for requesting a given playlist to be loaded
	 * 
	 * @param context
	 *          the parent environment (context)
	 * @param filename
	 *          the filename of the playlist to be loaded
	 * @return an {@link Intent} for requesting the given playlist
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio97947_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so the file loads whatever its age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Sets the current runtime status and saves it to persistent storage (preferences)
	 * 
	 * @param newStatus
	 *          the status to set
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field serves this instance, while the static getters read only the persisted copy.
		status = newStatus;
		// commit writes synchronously, so a getStatus call right after sees the new value. The
		// value also survives the process.
		persistStatus(Radio97947_PlaylistManager.PREFERENCES_KEY_STATUS, newStatus);
	}

	/**
	 * Returns the persisted state (status) of the expand/load process
	 * 
	 * @param contextWrapper
	 *          the {@link ContextWrapper} from which the {@link android.content.SharedPreferences} should be obtained
	 * 
	 * @return the status or {@link PlaylistStatus#UNKNOWN} if no status has been persisted
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio97947_PlaylistManager.PREFERENCES_NAME,
																																				Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(Radio97947_PlaylistManager.PREFERENCES_KEY_STATUS))
			{
				final String statusString = prefs.getString(Radio97947_PlaylistManager.PREFERENCES_KEY_STATUS,
																										PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	/**
	 * Returns true if the {@link PlaylistStatus#EXPANDING} status is in effect
	 * 
	 * @param contextWrapper
	 *          the {@link ContextWrapper} from which the {@link android.content.SharedPreferences} can be obtained
	 * 
	 * @return true if {@link PlaylistStatus#EXPANDING} is in effect
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return Radio97947_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} status is in effect
	 * 
	 * @param contextWrapper
	 *          the {@link ContextWrapper} from which the {@link android.content.SharedPreferences} can be obtained
	 * 
	 * @return true if {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} is in effect
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio97947_PlaylistManager.getStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING ||
						status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} status is in effect
	 * 
	 * @param contextWrapper
	 *          the {@link ContextWrapper} from which the {@link android.content.SharedPreferences} can be obtained
	 * 
	 * @return true if {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} is in effect
	 */
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio97947_PlaylistManager.getStatus(contextWrapper);
		// EXPANDING counts as saving as well, since an expand request can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the current {@link Playlist} instance
	 * 
	 * @return the current Playlist.
	 */
	static Playlist getLoadedPlaylist()
	{
		return Radio97947_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Returns the common prefix prepended to the actions and broadcasts of this service
	 * 
	 * @return the prefix
	 */
	public static String getActionPrefix()
	{
		return Radio97947_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Writes the given status to storage
	 * 
	 * @param key
	 *          the context-sensitive storage key
	 * @param state
	 *          the status to persist
	 */
	private void persistStatus(final String key, final PlaylistStatus state)
	{
		final SharedPreferences prefs = getSharedPreferences(Radio97947_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, state.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts to parent listeners a message indicating that an error has occurred
	 * 
	 * @param filename
	 *          the playlist filename involved (null for expansion requests)
	 * @param playlistId
	 *          the identifier of the playlist involved (null for load requests)
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Radio97947_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set it before calling.
		errorIntent.putExtra(Radio97947_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
		{
			errorIntent.putExtra(Radio97947_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			errorIntent.putExtra(Radio97947_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
}
