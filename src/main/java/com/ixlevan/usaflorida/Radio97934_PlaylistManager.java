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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97934_PlaylistManager extends IntentService
{
	// ============================= Prefixes and preferences
	// ===========================================
	private static final String PLAYLIST_MANAGER_INTENT_ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97934.PlaylistManager.";
	/**
	 * Extras use a different base from the actions, without the "Radio97934." segment; senders and
	 * receivers must use these constants, not the action prefix.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_BASE = "com.ixlevan.usaflorida.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97934.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	// ============================= Actions
	// ===========================================
	/**
	 * Action to load a playlist from a file.
	 */
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";

	/**
	 * Action to expand the last playlist with the tracks from resource arrays.
	 */
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

	/**
	 * Action to save a copy of a new playlist to a file.
	 */
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

	/**
	 * Action to cancel a previous loading, expanding or saving operation.
	 */
	private static final String ACTION_CANCEL =	getActionPrefix()+"action.CANCEL";

	// ============================= Broadcasts
	// ===========================================
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

	// Used by static createXXXIntent() methods
	// ==================================================================================
	private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_BASE+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_BASE+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_BASE+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_BASE+"extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_BASE+"extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds an Intent that asks this service to load a Playlist from the
	 * given file. A maximum age of 0 accepts the Playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 turns off the age check in loadPlaylist. An Intent built here never
		// falls back to the one-day default.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio97934_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ============================= Utility methods
	// =====================================================================
	/**
	 * Returns true if there is a Playlist expansion operation in progress.
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper (e.g. a Service or a Activity) from which to
	 *            get the preferences.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the status persisted in preferences, not the instance field, so callers without a
		// reference to the service can check it.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if there is a Playlist load or expand operation in progress.
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper (e.g. a Service or a Activity) from which to
	 *            get the preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus prevStatus = readStatus(contextWrapper);
		return prevStatus == PlaylistStatus.LOADING
				|| prevStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if there is a Playlist save or expand operation in progress.
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper (e.g. a Service or a Activity) from which to
	 *            get the preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus prevStatus = readStatus(contextWrapper);
		return prevStatus == PlaylistStatus.SAVING
				|| prevStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the common prefix of this PlaylistManager's Action strings.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_INTENT_ACTION_PREFIX;
	}

	// ============================= Container class members
	// =====================================================
	/**
	 * The instance's current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The instance's current Loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The instance's current Expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * A bool flag indicating whether the instance has been asked to cancel its
	 * current operation.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent successfully loaded or expanded Playlist.
	 */
	private static Playlist lastPlaylist;

	/**
	 * The LocalBroadcastManager used for sending Broadcast messages to all
	 * Activitys, so they can update their UIs as soon as the Playlist is
	 * loaded, expanded or saved.
	 */
	private LocalBroadcastManager broadcastManager;

	// ============================= Lifecycle methods
	// ===========================================================
	public Radio97934_PlaylistManager() {
		super("Radio97934_PlaylistManager");
	}

	/**
	 * Runs on the worker thread, one queued Intent at a time. Cancellation comes from
	 * onStartCommand on the main thread, which is why the shared fields are volatile.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the Playlist from the named file.
				setStatus(PlaylistStatus.LOADING);

				// The one-day default is 86400000 ms (24 × 60 × 60 × 1000). It applies only when
				// the Intent lacks the extra.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)){
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over a result, so a Playlist loaded just before a cancel
					// is neither kept nor broadcast.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Successfully loaded a Playlist: broadcast it to Acts.
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep track of this last valid Playlist.
							lastPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(
									EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS tells why nothing was loaded. It is STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader was cancelled without
						// throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);

					}
				}	else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the last Playlist with the tracks from the given
				// resource arrays and broadcast the result to Acts.
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared static, so the whole expansion works on one Playlist even
				// if lastPlaylist is reassigned meanwhile.
				final Playlist currPlaylist = lastPlaylist;

				if (currPlaylist != null) {
					final String playlistId = currPlaylist.id;
					// All four array ids must be supplied. A missing extra yields 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(saveFilename) && intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					boolean expandingIsValid = false;
					// A cancel that arrived before this point skips the expansion entirely.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									currPlaylist.id, currPlaylist.name);
							expandingIsValid = (expander != null);
							if (expandingIsValid) {
								final String[] trackFilenames = res
										.getStringArray(filesResId);
								final String[] trackTitles = res
										.getStringArray(titlesResId);
								final String[] trackDescriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// Just copy one Playlist's data to the other.
								expander.description = currPlaylist.description;
								expander.author = currPlaylist.author;
								expander.category = currPlaylist.category;
								expander.source = currPlaylist.source;
								expandedPlaylist = expander.expand(trackFilenames,
										trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked again after expanding, because onStartCommand may cancel the
					// expander while expand() runs.
					if (this.expander != null && this.expander
									.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currPlaylist);
						// Broadcast the expanded Playlist....
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep track of this last valid Playlist.
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast. A failed save moves the status
						// to ERROR_SAVING and sends a separate error broadcast.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. A null lastPlaylist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before super queues the Intent, so a cancel reaches the running
	 * operation instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// still busy.
				stopSelf();
			}
		}
		// The cancel Intent is queued as well; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Busy work is cancelled before the superclass tears down the worker thread.
		cancelDownloads();
		super.onDestroy();
	}

	// ============================= Internal helper methods
	// ==============================================================
	/**
	 * Cancels the current loader, unless a save is in progress, and the
	 * current expander, if they are still busy.
	 */
	private void cancelDownloads() {
		// A save in progress is left to finish, so destroying the service does not interrupt a
		// file write.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	}

	

	/**
	 * Broadcasts an Intent to all interested Activities concerning the
	 * status of the Playlist loading, expanding or saving function.
	 * 
	 * @param filename
	 *            The internal storage filename of the loaded or expanded
	 *            Playlist.
	 * @param playlistId
	 *            The identifier of the Playlist concerned, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Callers set the status first; EXTRA_STATUS carries whatever status is current at this
		// point.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Loads a new Playlist from the specified file.
	 * 
	 * @param filename
	 *            The internal storage filename containing the Playlist.
	 * @param maxAgeMillisecs
	 *            The maximum accepted age of the Playlist; 0 or less accepts
	 *            any age.
	 * @return The loaded Playlist or null if failed to load or requested Playlist is 
	 * considered old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Age is measured from the start of loading, so time spent loading does not count
				// against the Playlist.
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				// Continue only if loading was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Only allow a Playlist whose timestamp is no older than
					// maxAgeMillisecs ago to be issued to consumers.
					final long age = started - loader.timestamp;
					// Example: with a limit of 86400000 and a timestamp 25 h before start, age is
					// 90000000, so the Playlist is STALE. A timestamp in the future gives a
					// negative age and is also rejected. A limit of 0 or less disables the check.
					if (maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// When the loader was cancelled, this returns null and leaves the status at
				// LOADING.
				return playlist;
			} catch (final FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Updates both the field and the preferences, so the static status readers see every change.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREFS_STATUS, newStatus);
	}

	/**
	 * Saves the specified expanded Playlist to a file.
	 * 
	 * @param playlist
	 *            The expanded Playlist that is to be saved.
	 * @param filename
	 *            The internal storage filename to save the Playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null Playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or destroy during saving acts on this save's
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error report below, which only failures reach.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns this PlaylistManager's last valid loaded or expanded Playlist.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Static: shared by every instance in the process and not persisted across processes.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Returns this PlaylistManager's last known {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN until some status has been written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains(PREFS_STATUS)) {
		
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs
					.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

}
