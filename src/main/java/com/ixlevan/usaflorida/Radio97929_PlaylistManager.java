/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, driven by the ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents.
 * ACTION_CANCEL is acted on earlier, in onStartCommand on the main thread, by setting volatile
 * flags that the worker checks. Each step writes a PlaylistStatus to a field and to
 * SharedPreferences, so other components can read it through the static getStatus helpers. Results
 * go out as local broadcasts. A successful load or expand replaces the static currentPlaylist,
 * which expand and save then read, so a playlist must be loaded or set before either of them can
 * succeed.
 */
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

public class Radio97929_PlaylistManager extends IntentService {
	/**
	 * Public prefix shared by every action and broadcast name, so receivers can match this
	 * service's intents.
	 */
	public static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97929.PlaylistManager.";
	
	/**
	 * Name of the SharedPreferences file that holds only the persisted status, under
	 * PREFS_STATUS_KEY.
	 */
	private static final String PREFS_KEY = "com.ixlevan.usaflorida.Radio97929.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach these objects
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true, in onStartCommand, so once set it stays set for the life of this
	 * instance and makes later LOAD and EXPAND intents end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status written; error and not-loaded broadcasts read it when
	 * filling EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared across service instances and visible to package code; it is replaced
	 * by setCurrentPlaylist, broadcastLoaded and broadcastExpanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio97929_PlaylistManager() {
		super("Radio97929_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist v) {
		currentPlaylist = v;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it answers even when no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The caller is expected to start the service with this intent; the result arrives as a
	 * LOADED, NOT_LOADED or ERROR broadcast.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Radio97929_PlaylistManager.class);
		
		i.putExtra(Radio97929_PlaylistManager.EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the staleness check
		i.putExtra(Radio97929_PlaylistManager.EXTRA_MAX_AGE, 0L);
		
		return i;
	}
	
	/**
	 * Returns null on cancellation, loader error, staleness, missing file or IOException. FRESH is
	 * set only on success; a failed loader sets ERROR_LOADING, and a cancelled loader leaves the
	 * caller's LOADING status in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return result;
		
		try {
			// Time is taken before loading, so the time spent reading the file does not add to the
			// computed age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// On failure ERROR_LOADING is recorded before the early return; on cancellation the
			// status is left unchanged.
			if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return result;
			
			// If it's been too long since it was last updated, let the caller know
			final long delta = (now - playlistLoader.timestamp);
			// A negative delta means timestamp is in the future, which also counts as stale.
			// Example: with maxAge 86400000 and a file modified 25 hours ago, delta is 90000000,
			// which is greater than maxAge, so the result is STALE.
			if (maxAgeInMillis > 0L && (delta < 0L || delta > maxAgeInMillis)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			result = playlistLoader.getPlaylist(this);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return result;
		}
		
		setStatus(PlaylistStatus.FRESH);
		
		// AudioService hears about the new playlist before the caller sends the LOADED broadcast.
		AudioService.onPlaylistLoaded(result);
		
		return result;
	}
	
	/**
	 * Validates its inputs and records ERROR_SAVING with an error broadcast when they fail.
	 * Otherwise it moves through SAVING to SAVED and sends a SAVED broadcast, or to ERROR_SAVING
	 * if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Storing the save loader in the shared field makes it the object that ACTION_CANCEL marks
		// as cancelled; onDestroy leaves it alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		
		broadcastSaved(fileName);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf needs the exact constant
	 * name, which holds because setStatus stores value.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREFS_STATUS_KEY))
			result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * The field and the preference are always written together, so the broadcasts and getStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus v) {
		status = v;
		
		persistStatus(PREFS_STATUS_KEY, status);
	}
	
	private void persistStatus(String name, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null) {
				preferencesEditor.putString(name, value.name());

				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				preferencesEditor.commit();
			}
		}
	}
	
	private void broadcastSaved(String fileName) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries the current status name so receivers can tell which kind of failure occurred; the
	 * file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			i.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks a pending or running loader as cancelled unless a save is in progress, and cancels any
	 * pending or running expander.
	 */
	@Override
	public void onDestroy() {
		// Make sure we've cancelled everything
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches the running work
	 * instead of waiting behind it in the queue. The cancel intent is still passed to super, so it
	 * is queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Trigger a cancellation of the current operation (which may be a load, or
		// an expansion of a loaded playlist).
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent == null)
			return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the 24-hour default applies; createLoadIntent passes 0,
			// which skips the age check.
			final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
			
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			} else {
				playlist = loadPlaylist(fileName, maxAgeInMillis);
				// Checked after loading returns, so a cancel that arrived during the load
				// overrides whatever status loadPlaylist recorded with CANCELLED_LOADING.
				if ((cancelled) || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// If we loaded it successfully, tell the world
				if (playlist != null) {
					broadcastLoaded(fileName, playlist);
				} else if (playlist == null) {
					broadcastNotLoaded(fileName);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist plistIn = getCurrentPlaylist();
			// The id is captured once so that later error broadcasts can name the input playlist.
			final String pId = (plistIn != null ? plistIn.id : null);
			if (plistIn == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The four resource ids name parallel string arrays of files, titles, descriptions and
			// track types; each defaults to 0 when the extra is absent.
			final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns off saving whatever the flag says, and the flag itself
			// defaults to false.
			final boolean persist = !"".equals(fileName) ? 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plistIn.id);
				playlist = null;
				return;
			} else if (plistIn != null) {
				final Resources r = getResources();
				if (r != null) {
					// Stored in the volatile field so that ACTION_CANCEL and onDestroy can cancel
					// it while expand runs.
					playlistExpander = new Playlist.PlaylistExpander(plistIn.id, plistIn.name);
					if (playlistExpander != null) {
						final String[] files = r.getStringArray(filesArrayResId);
						final String[] titles = r.getStringArray(titlesArrayResId);
						final String[] descriptions = r.getStringArray(descriptionsArrayResId);
						final String[] trackTypes = r.getStringArray(trackTypesArrayResId);

						// The metadata is carried over, so the expanded playlist keeps the input's
						// description, author, category and source.
						playlistExpander.description = plistIn.description;
						playlistExpander.author = plistIn.author;
						playlistExpander.category = plistIn.category;
						playlistExpander.source = plistIn.source;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			} else
				playlist = null;
				
			// Catches a cancel that arrived while expand was running; it is reported the same way
			// as the earlier check.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pId);
				return;
			}

			// If we expanded it successfully, tell the world
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is passed the input playlist; broadcastExpanded then makes the
				// expanded playlist the current one.
				AudioService.onPlaylistExpanded(plistIn);

				if (playlist != null)
					broadcastExpanded(playlist);
				
				// Persist the expanded playlist with the given file name
				if (persist && playlist != null && !"".equals(fileName))
					savePlaylist(playlist, fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, pId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the static current playlist, so a load or expand must have set it first; with
			// no playlist, savePlaylist records ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	private void broadcastLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			// currentPlaylist is replaced before the broadcast is sent, so receivers calling
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;

			i.putExtra(EXTRA_FILENAME, fileName);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastNotLoaded(String fileName) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Includes the status loadPlaylist left behind, for example STALE or NOT_FOUND, so
		// receivers can tell why nothing was loaded.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			// As in broadcastLoaded, the expanded playlist becomes current before receivers are
			// told.
			currentPlaylist = playlist;
			
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(i);
		}
	}
	
}
