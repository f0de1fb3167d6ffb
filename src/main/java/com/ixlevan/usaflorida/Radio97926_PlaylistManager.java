/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and, through setStatus, under the key "STATUS" in private preferences, so other components
 * read progress through the static getStatus helpers. The last loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE take as input, so a LOAD or setCurrentPlaylist must come
 * first or those requests end in an error status. CANCEL is handled in onStartCommand on the main
 * thread, which sets the flag and the loader or expander state that the worker checks after its
 * long steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97926_PlaylistManager extends IntentService {


	/**
	 * Read on the main thread in onDestroy while the worker writes it, hence volatile;
	 * broadcastError copies its name into EXTRA_STATUS, so it must be set before an error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread when CANCEL arrives and never cleared, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so the main thread can mark it CANCELLED while the worker is inside load()
	 * or save(); savePlaylist reuses the same field for its saving loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives one service instance and is visible to getCurrentPlaylist callers;
	 * LOAD and EXPAND replace it before broadcasting, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Created in onCreate, which runs before any onHandleIntent call, so the broadcast helpers use
	 * it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Action and broadcast names start with the value of getActionPrefix(). Extra names use a
	 * shorter prefix.
	 */
	private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.action.SAVE";

	/**
	 * Extras carry request arguments in and results out; the FILENAME, STATUS and PLAYLIST_ID keys
	 * are reused on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * LOADED carries the filename and playlist id, NOT_LOADED the status and filename, ERROR the
	 * status plus filename or id when known, EXPANDED the new id and SAVED the filename.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public Radio97926_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio97926_PlaylistManager");
	}



	/**
	 * Creates an intent that starts this service to load the given playlist
	 * file, regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97926_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the
		// limit is above zero; without this extra onHandleIntent would use one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}



	/**
	 * Returns null when the file is stale, missing or unreadable, or when opening was cancelled or
	 * failed. The status tells the cases apart, except a cancelled open, which sets no status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stored in the field before load() so that a CANCEL or onDestroy can reach the loader
		// while it is opening.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
        if (playlistLoader != null) {
                try {
                        // The time is taken before opening, so time spent in load() does not count
                        // toward the age.
                        long timeNowMillis = System.currentTimeMillis();
                        playlistLoader.load(this, filename);
                        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                                long ageMillis = timeNowMillis - playlistLoader.timestamp;
                                // Stale when a limit is set and the stored timestamp is in the
                                // future or older than the limit; with the one-day default of
                                // 86,400,000 ms, a file stamped 90,000,000 ms before now is stale,
                                // while one stamped 3,600,000 ms before now is fresh.
                                boolean stale = maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis);
                                if (stale) {
                                	setStatus(PlaylistStatus.STALE);
                                	return playlist;
                                }
                                playlist = playlistLoader.getPlaylist(this);
                                setStatus(PlaylistStatus.FRESH);
                                // AudioService is told before onHandleIntent publishes
                                // currentPlaylist and sends the LOADED broadcast.
                                AudioService.onPlaylistLoaded(playlist);
                        } else if (playlistLoader.hasFailed()) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        return playlist;
                } catch (FileNotFoundException fnf) {
                	setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
        }
        return playlist;
}


	/**
	 * Preferences file holding the "STATUS" key; setStatus writes it and getStatus reads it, so
	 * the status outlives the service.
	 */
	private static final String PREFNAME = "com.ixlevan.usaflorida.Radio97926.PlaylistManager";

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFNAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; storeStatus only writes name() values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	public static String getActionPrefix() {
		return "com.ixlevan.usaflorida.Radio97926.PlaylistManager.";
	}



	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	

	/**
	 * Saves through a new loader built around the playlist and ends in SAVED with the filename on
	 * success, or in ERROR with ERROR_SAVING for a null playlist, a null or empty filename, or an
	 * IOException from save().
	 */
	private void savePlaylist(Playlist playlist, String filename) {
				if (playlist != null && filename != null && !"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// Assigned to the shared field, so a CANCEL during saving reaches this loader
					// too, while onDestroy leaves it alone as long as the status is SAVING.
					playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (playlistLoader == null)
						return;

					try {
						// keeps the IOException handler valid
						if (false) {
							throw (IOException) null;
						}
						playlistLoader.save(Radio97926_PlaylistManager.this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcast = new Intent();
						broadcast.setAction(Radio97926_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// fall through to return error result
					}
				}
				
				// Reached both by invalid arguments and by a caught IOException; the status is set
				// first because broadcastError reads it.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				
				return;
	}
	
	
	
	

	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFNAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value; its boolean result is ignored.
				editor.commit();
			}
		}
	}

	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", status);
	}
	

	

	

	
	/**
	 * Either identifier may be null and is then left out, but the current status name is always
	 * sent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio97926_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}





	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the field, so it needs no service instance and
		// reports whatever the last setStatus stored, even after the service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}





	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}





	/**
	 * EXPANDING counts in both this check and isLoadingOrExpanding; an EXPAND request with the
	 * save flag does end by calling savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	@Override
    public void onCreate() {
            super.onCreate();

            // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
            // app.
            broadcastManager = LocalBroadcastManager.getInstance(this);
    }



	@Override
        public void onDestroy() {
        // The loader is left alone while saving, so a save in progress when the service is
        // destroyed can finish; a load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
                playlistExpander.cancel();
        }

        super.onDestroy();
	}
	

	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so observers see the load as busy
				// from the moment the request is taken.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the extra is
				// absent; createLoadIntent always sends 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancel signals counts: the service flag, the loader state, or
					// an expander left cancelled in this instance; then the result of loadPlaylist
					// is discarded and CANCELLED_LOADING is reported.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) 
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Radio97926_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_FILENAME, filename);
								broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							return;
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(Radio97926_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Works on the shared currentPlaylist; with none set, the request ends in
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four ids
					// must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a save flag with no
					// filename leads savePlaylist to report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked only before expansion starts; a cancel arriving during expand() is
					// caught below through the expander's own state.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] filesList = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The modes and the metadata are copied to the expanded playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.author = playlist.author;
								expandedPlaylist = playlistExpander.expand(filesList, titles, descriptions, trackTypes).build();
							}
						}
					}
					// onStartCommand or onDestroy can cancel the expander from the main thread
					// while expand() runs, so its state is checked before any result is published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Radio97926_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE or EXPAND acts on it.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(Radio97926_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast on the same worker thread,
							// moving the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) 
				playlistExpander.cancel();
			// stopSelf ends the service, and its onDestroy cancels the loader or expander again;
			// the CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



}
