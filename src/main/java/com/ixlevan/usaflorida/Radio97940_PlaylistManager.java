/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time, and reports
 * each outcome through local broadcasts. LOAD reads a file through Playlist.PlaylistLoader and can
 * reject it by age. EXPAND builds a new playlist from four string-array resources plus the
 * metadata of the current playlist, and can then save it. SAVE writes the current playlist to a
 * file. The static currentPlaylist carries the result from one intent to the next, and every
 * status change is also written to SharedPreferences so that the static queries can read it from
 * other components.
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

public class Radio97940_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the status, read by onDestroy and broadcastError; other components read
	 * the persisted value through getStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE work only after a LOAD or
	 * setCurrentPlaylist has stored a playlist here.
	 */
	static private Playlist currentPlaylist;

	// The following are volatile because they're created by one thread, but may be canceled by another
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Set when a CANCEL action arrives.
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast goes through it, so results reach only receivers in
	 * this app process.
	 */
	private LocalBroadcastManager broadcastManager;

/* =============================================== START - Constructor ================================================ */

	public Radio97940_PlaylistManager() {
		// The name is given to the worker thread that IntentService runs onHandleIntent on.
		super("Radio97940_PlaylistManager");
	}

	// Call this method, not the ctor.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.LOAD", null, context, Radio97940_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename) ;
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the age is above 0; without this extra, onHandleIntent would fall back to one day.
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}



/* =============================================== START - onCreate() ================================================ */

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


/* =============================================== START - onStartCommand(Intent intent, int flags, int startId) ================================================ */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed straight to IntentService without looking for an action.
		if (intent == null) return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();

		// CANCEL is acted on here, on the main thread, because onHandleIntent would only reach a
		// queued CANCEL after the current load or expand had returned.
		if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


/* =============================================== START - onDestroy() ================================================ */

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save that is under way is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


/* =============================================== START - onHandleIntent(Intent intent) ================================================ */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
			// This default applies only when the extra is absent; createLoadIntent always supplies
			// 0.
			long maxAgeDefault = 86400000L;  // a day's worth of milliseconds
			final long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeDefault);

			// A file name of "" is still passed to broadcastError and sent as the FILENAME extra;
			// only null is left out.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist returns because the load blocks; a cancel can arrive from
			// any of three places while it runs.
			if (cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The STATUS extra carries the reason set by loadPlaylist, for example STALE when the
			// maximum age is 86400000 and the file is two days old, or NOT_FOUND.
			if (playlist == null) {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}

			if (playlist != null) {
				Intent newIntent = new Intent();
				newIntent.setAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets
				// the new playlist.
				currentPlaylist = playlist;
				newIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
				newIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(newIntent);
			}

			return;
		}

		if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist != null) {
				final String playlistId = loadedPlaylist.id;
				// Each of the four ids defaults to 0, so the sender must supply all four as
				// string-array resource ids.
				final int filesArrayId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesArrayId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off; a missing (null) file name passes this test
				// and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// from the main thread while expand runs.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesArrayId);
							String[] titles = res.getStringArray(titlesArrayId);
							String[] descriptions = res.getStringArray(descriptionsArrayId);
							String[] types = res.getStringArray(typesArrayId);
							// Copies the metadata of the loaded playlist, so the expanded playlist
							// keeps it.
							expander.description = loadedPlaylist.description;
							expander.author = loadedPlaylist.author;
							expander.category = loadedPlaylist.category;
							expander.source = loadedPlaylist.source;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				// Checked after build so that a cancel during expand wins over EXPANDED.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, not the one
					// just built.
					AudioService.onPlaylistExpanded(loadedPlaylist);
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the loaded playlist, so a later SAVE writes the expanded one.
					currentPlaylist = playlist;
					newIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(newIntent);
				}

				// This runs after the EXPANDED broadcast, so savePlaylist's SAVED or ERROR_SAVING
				// becomes the final status.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
					return;
				}
				return;
			} else {
				// someone tried to expand before any playlist was loaded.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}

		if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist ends in ERROR_SAVING and sends an error
			// broadcast.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
			return;
		}

		if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}

	}


/* =============================================== START - isLoadingOrExpanding ================================================ */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, so it answers without a service instance; the value stays
		// after the service stops, until the next setStatus.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


/* =============================================== START - isExpanding ================================================ */

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


/* =============================================== START - getCurrentPlaylist ================================================ */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist for EXPAND or SAVE without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


/* =============================================== START - loadPlaylist ================================================ */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A new loader for each load, held in the field so that a cancel from the main thread can
		// reach it.
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		Playlist playlist = null;
		try {
			long currentTimeMillisecs = System.currentTimeMillis();
			loader.load(this, filename);

			if ( !loader.isCancelled() && !loader.hasFailed()) {
				// Example: now is 1,000,000 and timestamp is 900,000, so the age is 100,000, which
				// is within a one-day limit; a negative age (a timestamp in the future) also
				// counts as stale.
				long ageMillisecs = currentTimeMillisecs - loader.timestamp;
				if (maxAgeMillisecs > 0L  &&  (ageMillisecs < 0L  ||  ageMillisecs > maxAgeMillisecs  )  ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException fnfex) {
			// A missing file gets its own status, apart from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


/* =============================================== START - savePlaylist ================================================ */

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader from an earlier load; while status is SAVING, onDestroy does not
		// cancel it.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


/* =============================================== START - setStatus ================================================ */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the stored value are updated together, so instance and static readers
		// agree.
		saveStatus("STATUS", status);
	}


/* =============================================== START - saveStatus ================================================ */

	private void saveStatus(String preferenceKey, PlaylistStatus status) {
		// The preference file name must match the one in getStatus, or status changes would not be
		// seen there.
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaflorida.Radio97940.PlaylistManager", MODE_PRIVATE);

		if ( prefs == null ) {
			// no editor, no commit!  Just return.
			return;
		}

		SharedPreferences.Editor editor =  prefs.edit();
		if (editor != null) {
			editor.putString(preferenceKey, status.name());
			// commit writes synchronously, so a getStatus call made right after sees the new
			// value.
			editor.commit();
		}
	}


/* =============================================== START - getStatus ================================================ */

	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaflorida.Radio97940.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}


/* =============================================== START - broadcastPlaylistSaved ================================================ */

	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_SAVED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(newIntent);
	}


/* =============================================== START - broadcastError ================================================ */

	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra reports the field as it stands, so callers set the error status before
		// calling this.
		newIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) newIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) newIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(newIntent);
	}



	/**
	 * Prefix of action and broadcast names only. Extra keys use
	 * "com.ixlevan.usaflorida.PlaylistManager." without Radio97940.
	 */
	public static String getActionPrefix() {
		// Example: this prefix followed by "action.CANCEL" gives the action that onStartCommand
		// checks for.
		return "com.ixlevan.usaflorida.Radio97940.PlaylistManager.";
	}
}
