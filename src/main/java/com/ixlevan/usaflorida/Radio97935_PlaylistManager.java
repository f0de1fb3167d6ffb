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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread so it can reach an operation that is already running.
 * Status is persisted so static helpers can read it without a service reference.
 */
public class Radio97935_PlaylistManager extends IntentService {

	private static final String LOAD_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLISTSAVED_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLISTLOADED_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLISTNOTLOADED_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLISTEXPANDED_ACTION = "com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLISTMANAGER_PREFS = "com.ixlevan.usaflorida.Radio97935.PlaylistManager";
	private static final String PLAYLISTMANAGER_PREF_STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 hours. It applies only when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/** Current playlist */

	static private Playlist currentPlaylist;

	/** Status of the appplication's playlist operations */

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Broadcast manager */

	private LocalBroadcastManager broadcastManager;

	/** Playlist loader */

	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander */

	private volatile Playlist.PlaylistExpander expander;

	/** Playlist operation cancelled */

	private volatile boolean cancelled;

	public Radio97935_PlaylistManager() {
		super("Radio97935_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist
	 *
	 * @param context
	 *            the context
	 * @param filename
	 *            filename of the playlist
	 * @return the intent
	 */

	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(Radio97935_PlaylistManager.LOAD_ACTION, null, context,
				Radio97935_PlaylistManager.class);
		i.putExtra(Radio97935_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero means no age limit, so a playlist loaded through this intent is never treated as
		// stale.
		i.putExtra(Radio97935_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	/**
	 * Loads a playlist
	 *
	 * @param filename
	 *            filename of the playlist
	 * @param maxAge
	 *            maximum age of the persisted playlist in milliseconds. 0 means an unlimited age
	 * @return the playlist playlist; null if unable to load playlist or if it is stale
	 */

	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		// Set up the loader

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}

		// Try to load the playlist

		try {

			// Get the current time

			long currentTime = System.currentTimeMillis();

			// Load the playlist

			this.loader.load(this, filename);

			// A cancelled loader returns null without changing the status, and a failed one sets
			// ERROR_LOADING. The caller checks cancellation itself.
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Get the age of the playlist in milliseconds

			long age = currentTime - this.loader.timestamp;

			// If the playlist has a max age less than or equal to zero, then it
			// has an unlimited lifespan. If we are checking for playlist age
			// and the playlist age is negative or greater than the maximum,
			// then consider the playlist stale.

			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// Example: maxAge 86400000 with a timestamp 25 hours old gives an age of 90000000,
				// which is stale. A timestamp in the future gives a negative age and is also
				// stale.
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// Convert the loader contents into a playlist

			playlist = this.loader.getPlaylist(this);

			// Successfully loaded

			this.setStatus(PlaylistStatus.FRESH);

			// AudioService is told before the caller replaces currentPlaylist and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException ignore) {
			// A missing file is an expected outcome, so no stack trace is printed. The caller
			// reports this status in PLAYLIST_NOT_LOADED.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status from the stored preferences
	 *
	 * @param context
	 *            the context
	 * @return the status or PlaylistStatus.UNKNOWN if not found
	 */

	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLISTMANAGER_PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(PLAYLISTMANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * This is the prefix of the action and broadcast names above. The extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaflorida.Radio97935.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist
	 * 
	 * @param playlist
	 *            the playlist to be saved
	 * @param filename
	 *            filename of the playlist
	 */

	private void savePlaylist(Playlist playlist, String filename) {

		// Invalid input ends with ERROR_SAVING and an error broadcast that carries no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader exists. onDestroy does not cancel the loader while the
		// status is SAVING.
		this.setStatus(PlaylistStatus.SAVING);

		// Set up the loader

		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}

		try {

			this.loader.save(this, filename);

			// Successfully saved

			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}

	}

	/**
	 * Sets the status of the application's playlist operations and stores it to the preferences
	 *
	 * @param status
	 *            the status
	 */

	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting because broadcasts read this.status for EXTRA_STATUS.
		// Callers must set the status before broadcasting.
		this.status = status;
		this.persistStatus(PLAYLISTMANAGER_PREF_STATUS, status);
	}

	/**
	 * Broadcasts that a playlist has been saved
	 *
	 * @param filename
	 *            filename of the saved playlist
	 */

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLISTSAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the status in the preferences
	 *
	 * @param name
	 *            preference name
	 * @param status
	 *            the status
	 */

	private void persistStatus(String name, PlaylistStatus status) {

		SharedPreferences preferences = this.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}

		editor.putString(name, status.name());
		// commit writes synchronously, so readStatus sees the new value once setStatus returns.
		editor.commit();
	}

	/**
	 * Sends a broadcast message that indicates a play list error
	 *
	 * @param filename
	 *            the filename of the playlist; optional.
	 * @param playlistId
	 *            the id of the playlist; optional.
	 */

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the current playlist
	 *
	 * @return the current playlist; may be null
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the current playlist is being expanded
	 *
	 * @param context
	 *            the context
	 * @return true if a playlist is being expanded
	 */

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so this works from any component without a reference to the
		// running service.
		PlaylistStatus status = Radio97935_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;

	}

	/**
	 * Returns whether the current playlist is being loaded or expanded
	 *
	 * @param context
	 *            the context
	 * @return true if a playlist is being loaded or expanded
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio97935_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the current playlist is being saved or expanded
	 *
	 * @param context
	 *            the context
	 * @return true if a playlist is being saved or expanded
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio97935_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		// broadcastManager must exist before onHandleIntent runs, since every outcome broadcasts.
		super.onCreate();

		// Initialize the broadcast manager

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads, expands or saves the playlist
	 *
	 * @param intent
	 *            Intent describing what to load, expand or save
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// Load the playlist

		if (LOAD_ACTION.equals(action)) {

			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);

			// Get the filename of the playlist

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Get the max age of the playlist in milliseconds. If 0 is specified, then
			// the playlist has no limit on its age.

			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

			// A missing or empty filename fails before any loader is created.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// If cancelled, set the status and broadcast a message and return

			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				// Cancellation takes precedence over the load result. Even a loaded playlist is
				// not made current or broadcast.
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// If the playlist loaded successfully, then send a PLAYLIST_LOADED_ACTION
			// broadcast message and make this playlist the current playlist

			if (playlist != null) {

				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLISTLOADED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Make this the current playlist

					Radio97935_PlaylistManager.currentPlaylist = playlist;

					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// Sent after currentPlaylist is replaced, so receivers calling
					// getCurrentPlaylist get this playlist.
					this.broadcastManager.sendBroadcast(loadedIntent);
				}

				return;
			}

			// Playlist was not loaded either because it could not be loaded or because it is
			// stale. So broadcast a PLAYLIST_NOT_LOADED_ACTION message.

			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLISTNOTLOADED_ACTION);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
			notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(notLoadedIntent);
			return;
		}

		// Expand the playlist

		if (EXPAND_ACTION.equals(action)) {

			this.setStatus(PlaylistStatus.EXPANDING);

			// Expand the current playlist

			Playlist currentPlaylist = Radio97935_PlaylistManager.currentPlaylist;

			if (currentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			// Get the resource ids of the arrays used to expand the playlist

			String playlistId = currentPlaylist.id;

			// All four extras are required. A missing one defaults to 0, and getStringArray throws
			// Resources.NotFoundException for that id.
			int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty filename. A null filename passes this
			// check, and savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// If cancelled, set the status and broadcast a message and return

			Playlist newPlaylist = null;

			// The flag is checked before any expander is built, so an earlier cancel skips the
			// expansion work.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currentPlaylist.id);
				return;
			}

			else if (currentPlaylist != null) {

				Resources resources = this.getResources();

				if (resources != null) {

					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (this.expander != null) {

						String[] files = resources.getStringArray(filesArrayResId);
						String[] titles = resources.getStringArray(titlesArrayResId);
						String[] descriptions = resources.getStringArray(descriptionsArrayResId);
						String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

						// The new playlist keeps the current playlist's id, name, source, description,
						// author and category. expand then works with the four resource arrays.
						this.expander.source = currentPlaylist.source;
						this.expander.description = currentPlaylist.description;
						this.expander.author = currentPlaylist.author;
						this.expander.category = currentPlaylist.category;
						newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();

					}
				}
			}

			// If the expander was cancelled, then send an error broadcast message and exit

			if (this.expander != null && this.expander.isCancelled()) {
				// A cancel during expansion discards any built playlist, and the old one stays
				// current.
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}

			// Broadcast that the playlist was expanded

			if (newPlaylist != null) {

				this.setStatus(PlaylistStatus.EXPANDED);

				// Tell the audio service that a playlist was expanded

				AudioService.onPlaylistExpanded(currentPlaylist);

				if (newPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLISTEXPANDED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Make this the current playlist

					Radio97935_PlaylistManager.currentPlaylist = newPlaylist;

					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				}

				// Save the playlist if requested
				if (save) {
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					this.savePlaylist(newPlaylist, filename);
				}

				return;
			}

			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
			return;
		}

		// Save the playlist

		if (SAVE_ACTION.equals(action)) {

			// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
			this.setStatus(PlaylistStatus.SAVING);

			// Save the current playlist

			Playlist currentPlaylist = Radio97935_PlaylistManager.currentPlaylist;

			// Get the filename of the playlist.

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			this.savePlaylist(currentPlaylist, filename);

			return;
		}

		// Cancelling is handled in onStartCommand

		if (CANCEL_ACTION.equals(action)) {

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread while onHandleIntent may be busy on the worker thread. The
		// volatile flags let the running operation observe the cancel.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}

		// Every intent, CANCEL included, still enters the worker queue. The CANCEL branch of
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A pending or running load or expansion is cancelled here. The loader is left alone while the
	 * status is SAVING so a save is not cut short.
	 */
	@Override
	public void onDestroy() {

		// Cancel the loader

		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {

				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel the expander

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		// Destroy the service

		super.onDestroy();
	}
}
