/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can read progress from other components. A loaded or expanded
 * playlist is kept in a static field that later expand and save requests read back, so a load
 * normally comes before either. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader and expander that the worker thread checks.
 */
package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97943_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds only the latest expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared here, so once set every later load or expand on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast read it
	 * to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.action.LOAD";
	static final String EXTRA_MAX_AGE = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.action.CANCEL";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.ERROR";
	private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97943.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so it is shared by every service instance and caller; loads and expands write it,
	 * expands and saves read it.
	 */
	private static Playlist currentPlaylist = null;

	public static String getPreferencesName() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string is always an enum name
	 * written by putStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper hostContext) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		// get status from shared preferences
		SharedPreferences prefs = hostContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				value = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return value;
	}
	
	static boolean isExpanding(final ContextWrapper hostContext) {
		return getStatus(hostContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper hostContext) {
		final PlaylistStatus status = getStatus(hostContext);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expand both
		// helpers report true.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(final ContextWrapper hostContext) {
		final PlaylistStatus status = getStatus(hostContext);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio97943_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public Radio97943_PlaylistManager() {
		super("Radio97943_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra a file older than one day is reported as STALE; for example a file
			// saved 25 hours ago is not loaded.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			// A null or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAge);
				// stop here if the service, the loader or the expander was cancelled
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// A cancelled loader makes loadPlaylist return null without setting a status,
					// so this is where such a load gets CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before sending, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is set before the null check, so a missing current playlist still passes
			// through EXPANDING before ending as ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylistData = getCurrentPlaylist();
			if (currentPlaylistData != null) {
				final String playlistId = currentPlaylistData.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For example a null filename with the save flag true gives saveAfter true, and
				// savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean saveAfter = !("".equals(filename)) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistData.id);
					return;
				} else if (currentPlaylistData != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						final String[] files_array;
						final String[] titles_array;
						final String[] descriptions_array;
						final String[] track_types_array;

						// The expander is stored in the field before expand runs, so a cancel
						// arriving meanwhile can reach it through onStartCommand.
						expander = new Playlist.PlaylistExpander(
								currentPlaylistData.id,
								currentPlaylistData.name);
						// read the track resources and build the expanded playlist
						if (expander != null) {
							// Each resource id defaults to 0 when its extra is absent; the four
							// arrays are passed in the order files, titles, descriptions, track
							// types.
							files_array = resources.getStringArray(filesResId);
							titles_array = resources.getStringArray(titlesResId);
							descriptions_array = resources.getStringArray(descriptionsResId);
							track_types_array = resources.getStringArray(trackTypesResId);
							
							// Metadata is copied from the loaded playlist; only the track list
							// comes from the resource arrays.
							expander.category = currentPlaylistData.category;
							expander.author = currentPlaylistData.author;
							expander.description = currentPlaylistData.description;
							expander.source = currentPlaylistData.source;
							expandedPlaylist = expander.expand(files_array,
									titles_array, descriptions_array,
									track_types_array).build();
						}

					}
				}

				// Cancellation is checked first, so a cancelled expander is reported as
				// CANCELLED_EXPANDING even if it produced a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while the
					// current playlist becomes the expanded one below.
					AudioService.onPlaylistExpanded(currentPlaylistData);
					if (expandedPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					if (saveAfter) {
						// Saving runs after the expanded broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						savePlaylist(expandedPlaylist, filename);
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
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever getCurrentPlaylist holds; a null playlist ends as ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Success returns early after SAVED; a null playlist, a null or empty filename or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping this playlist; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// drop through
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is not
	 * stale; otherwise null, with the status telling why.
	 */
	private Playlist loadPlaylist(final String filename, long staleAfterMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A cancelled but not failed load returns null with the status still LOADING.
					return result;
				}
				
				long ageMillis = now - loader.timestamp;
				// With a one day limit of 86,400,000 ms, a timestamp 90,000,000 ms old is stale; a
				// timestamp in the future gives a negative age and is also stale.
				if (staleAfterMillis > 0L && (ageMillis < 0 || ageMillis > staleAfterMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Only fresh loads notify AudioService.
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker, so
				// these flags reach a running job; the intent still goes to super and is queued,
				// where onHandleIntent ignores it.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left untouched while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The field is written first, then preferences; commit writes synchronously, so getStatus
	 * elsewhere sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		putStatus(PREFS_STATUS, newValue);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the intent is built, so callers must set the status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		// A null filename or playlist id is left out of the intent rather than sent as null.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}
}
