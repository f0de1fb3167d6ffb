/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static helpers can read it from any component.
 * The latest playlist lives in a static field: a load or an expand replaces it, and an expand or a
 * save reads it, so an expand needs a playlist stored beforehand. A cancel request is caught in
 * onStartCommand on the main thread, which sets a flag and cancels the current loader and
 * expander; the worker checks them after each step.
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

// Loads, expands and saves playlists in the background and reports the results as local broadcasts.
public class Radio97916_PlaylistManager extends IntentService {
	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is also intercepted in onStartCommand
	 * before it is queued.
	 */
	private static final String ACTION_LOAD_PLAYLIST =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them; each carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PARAM_FILENAME =
			"com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_PLAYLIST_ID =
			"com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
			"com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_STATUS =
			"com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PARAM_FILES_RES_ID =
			"com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID =
			"com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
			"com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
			"com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
			"com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key holding the name of the last recorded status, read back by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97916.PlaylistManager";
	private static final String SAVED_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Only ever set to true, so once a cancel arrives, later load and expand requests handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Radio97916_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio97916_PlaylistManager.class.getSimpleName());
	}

	// ----------------------------------------------------
	//	Static utility methods to tell the service what to do:

	static Intent createLoadIntent(final Context context,
			final String localFile)
	{
		// Explicit intent aimed at this service. The max age of 0 turns off the staleness check in
		// loadPlaylist, so any readable file counts as FRESH.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
				null, context, Radio97916_PlaylistManager.class);

		intent.putExtra(EXTRA_PARAM_FILENAME, localFile);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getPrefix() {
		return "com.ixlevan.usaflorida.Radio97916.PlaylistManager.";
	}

	// ----------------------------------------------------
	//	Static utility methods for clients to use:

	private static Playlist savedPlaylist;

	/**
	 * In-memory copy of the last status, read by onDestroy and included in NOT_LOADED and ERROR
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when nothing was saved. Because the value persists across process restarts,
	 * it can still name a step, such as LOADING, from a run that never finished. Enum.valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (null != pref) {
			if (pref.contains(SAVED_STATUS)) {
				status = PlaylistStatus.valueOf(pref.getString(
						SAVED_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may
	 * end with a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading = false;

		PlaylistStatus status = getStatus(context);
		if (	 PlaylistStatus.LOADING == status
			  || PlaylistStatus.EXPANDING == status) {
			loading = true;
		}

		return loading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;

		PlaylistStatus status = getStatus(context);
		if (	 PlaylistStatus.SAVING == status
			  || PlaylistStatus.EXPANDING == status) {
			saving = true;
		}

		return saving;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;

		PlaylistStatus status = getStatus(context);
		if (PlaylistStatus.EXPANDING == status) {
			expanding = true;
		}

		return expanding;
	}
	
	/**
	 * Static, so clients and the service share one playlist; load and expand replace it, and save
	 * reads it.
	 */
	static Playlist getSavedPlaylist() {
		return savedPlaylist;
	}
	
	static void setSavedPlaylist(Playlist playlist) {
		savedPlaylist = playlist;
	}

	// ----------------------------------------------------


	private void saveStatus(String key, PlaylistStatus status) {
		// commit() writes synchronously, so the status is stored before the broadcast that
		// follows, and a receiver calling getStatus sees the new value.
		SharedPreferences pref = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (null != pref) {
			SharedPreferences.Editor editor = pref.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SAVED_STATUS, status);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so the file write is not cut off; the
		// expander is cancelled in every case.
		if (		status != PlaylistStatus.SAVING
				&& loader != null
				&& (  loader.isRunning()
					|| loader.isPending()
					)
			) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (	builder != null
			 && (   builder.isRunning()
				 || builder.isPending()
				 )
		   ) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_PARAM_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_PARAM_MAX_AGE_MILLISECS,
						24L * 60 * 60 * 1000L);

				if (	 (null != filename)
					  && !"".equals(filename)
					) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loadPlaylist returns because a cancel can arrive on the main
					// thread at any point during the load.
					if (		  !cancelled
							&& (   (null == loader)
								|| !loader.isCancelled())
							&& (   (null == builder)
								|| !builder.isCancelled())
						) {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent =
										new Intent()
										.setAction(ACTION_PLAYLIST_LOADED)
										.addCategory(Intent.CATEGORY_DEFAULT);

								Radio97916_PlaylistManager.setSavedPlaylist(playlist);

								localIntent.putExtra(
										EXTRA_PARAM_FILENAME, filename);
								localIntent.putExtra(
										EXTRA_PARAM_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(localIntent);
							}
						}
						else {
							// A null playlist leaves the status that loadPlaylist recorded, such
							// as STALE, NOT_FOUND or ERROR_LOADING, and the broadcast carries it
							// so receivers can tell why.
							Intent localIntent =
									new Intent()
									.setAction(ACTION_PLAYLIST_NOT_LOADED)
									.addCategory(Intent.CATEGORY_DEFAULT);

							localIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
							localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);

							broadcaster.sendBroadcast(localIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getSavedPlaylist();
				if (null != playlist) {
					String playlistId = playlist.id;

					// A missing extra gives resource id 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					String saveAs = intent.getStringExtra(
							EXTRA_PARAM_FILENAME);
					// An empty saveAs turns the save off, but a null one passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = (!"".equals(saveAs)) && intent.getBooleanExtra(
							EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this request returns at once, without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else {
						if (null != playlist) {
							Resources resources = getResources();
							if (null != resources) {
								builder = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);

								if (null != builder) {
									final String[] filenames =
											resources.getStringArray(filesResId);
									final String[] titles =
											resources.getStringArray(titlesResId);
									final String[] descriptions =
											resources.getStringArray(descriptionsResId);
									final String[] trackTypes =
											resources.getStringArray(trackTypesResId);

									// The expander starts from the loaded playlist's id and name
									// and copies its other metadata, so the expanded playlist
									// keeps them.
									builder.description = playlist.description;
									builder.source = playlist.source;
									builder.category = playlist.category;
									builder.author = playlist.author;

									expandedPlaylist = builder
											.expand(filenames, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Cancellation is tested before the result because a cancel during expand()
					// may still leave a built playlist, which is then dropped.
					if (	 (builder != null)
						  && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as loaded; only afterwards does the
							// expanded one replace it in savedPlaylist.
							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {
								Intent localIntent =
										new Intent()
										.setAction(ACTION_PLAYLIST_EXPANDED)
										.addCategory(Intent.CATEGORY_DEFAULT);

								Radio97916_PlaylistManager.setSavedPlaylist(expandedPlaylist);

								localIntent.putExtra(
										EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);

								broadcaster.sendBroadcast(localIntent);
							}

							// The save runs after the EXPANDED broadcast, so receivers then see
							// SAVED or an ERROR broadcast with ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(expandedPlaylist, saveAs);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand stored; if nothing was stored,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = getSavedPlaylist();
				savePlaylist(playlist,
						intent.getStringExtra(EXTRA_PARAM_FILENAME));
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents one at a time, so a cancel handled only in onHandleIntent
		// would wait behind the work it should stop. Here it takes effect at once, and super still
		// queues it, where it does nothing.
		if (	 (intent != null)
			  && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())
			) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != builder) {
				builder.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels again any loader or expander
			// still running or pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves playlist to persistent storage.
	 * @param playlist Playlist object to be saved.
	 * @param filename Local filename to save playlist in.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (	 (null == playlist)
			  || (null == filename)
			  || ("".equals(filename))
			) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// A new loader wraps the playlist for writing and replaces the field, so a cancel
			// during the save reaches this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent =
				new Intent()
				.setAction(ACTION_PLAYLIST_SAVED)
				.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);

		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * The broadcast carries the current status, so callers must set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent =
				new Intent()
				.setAction(ACTION_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (null != filename) {
			localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (null != playlistId) {
			localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Loads a playlist from a local playlist file.
	 * @param filename Local filename of playlist to load.
	 * @param maxAgeMillis Max age of playlist data before reload (in milliseconds).
	 * @return Playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		long currentTime;
		Playlist playlist = null;

		// A new loader for each load, so its cancelled or failed state from a previous request is
		// not carried over.
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is read before the load, so the time the load takes does not count
				// toward the age. For example, a timestamp one hour (3,600,000 ms) old against the
				// 86,400,000 ms default gives FRESH, while a timestamp later than now gives a
				// negative age and STALE.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					if (	   (maxAgeMillis > 0)
							&& (  (age < 0)
								|| (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
}
