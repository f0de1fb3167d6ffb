/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. The last playlist that was loaded or
 * expanded is kept in a static field shared across service instances, so an expand or save request
 * works on whatever an earlier load or expand left there. Each status change is written both to a
 * volatile field and to private shared preferences, so other components can poll progress through
 * the static status readers. A cancel intent is caught in onStartCommand on the main thread,
 * before it is queued, and flags the running loader or expander so the worker thread notices it.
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
 * This class manages a playlist file.
 * It provides the following functions:
 * Load a playlist (and cache it).
 * Save a playlist.
 * Expand a playlist.
 *
 */
public class Radio97958_PlaylistManager extends IntentService {
	/**
	 * Set after a successful load or expand and read by expand and save; being static it outlives
	 * the service instance, which IntentService stops once its queue is empty.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Replaced by every load and also by every save; volatile because onStartCommand and onDestroy
	 * flag it from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the last status; the broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Actions which this class can handle:
    private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.action.CANCEL";
	
    // Response actions this class can broadcast:
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.ERROR";

    // Extras
	public static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 accepts a file of any age; when the extra is absent a load uses one day,
	 * 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// SharedPrefs
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Common prefix of the action and broadcast names, e.g. ACTION_LOAD is this prefix plus
	 * "action.LOAD"; the extras use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaflorida.Radio97958.PlaylistManager.";
	}

    public Radio97958_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio97958_PlaylistManager");
    }

    /**
     * The max age of 0 makes the load accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Radio97958_PlaylistManager.ACTION_LOAD, null, context, Radio97958_PlaylistManager.class);
        intent.putExtra(Radio97958_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio97958_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	@Override
	public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app's own process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A pending or running loader is flagged as cancelled unless the status is SAVING, so a save,
	 * which also runs through the loader field, is left to finish; a running expander is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// If a load is still in progress, stop it:
		if (status != PlaylistStatus.SAVING
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	/**
	 * This is where playlists are handled.
	 */
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null){
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when absent; createLoadIntent always sets 0 instead.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends in ERROR_LOADING; with a null filename the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A failed load that throws no exception returns null and sets the status to
                // ERROR_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Check if loading was cancelled:
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                        expander.isCancelled())) {
                    // Any of the three cancellation signals wins over a loaded result, so a
                    // playlist loaded just before a cancel is dropped and currentPlaylist keeps
                    // its previous value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast:
                    if (playlist != null) {
                        // The playlist is stored in the static field before broadcasting, so
                        // receivers calling getCurrentPlaylist see the new one.
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the playlist as static field currentPlaylist:
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(responseIntent);
                    }
                    return;
                }

                // Request failed; broadcast error:
                final Intent responseIntent = new Intent();
                // Carries whatever status loadPlaylist left behind, such as NOT_FOUND, STALE or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(EXTRA_STATUS, status.name());
                responseIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(responseIntent);

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist; with no earlier load or
                // setCurrentPlaylist it ends in ERROR_EXPANDING and an error broadcast with no
                // extras besides the status.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;

                    // Each array resource id comes from the intent; an absent extra yields 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a non-empty filename; a null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        // Cancelled before expanding:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding, so a cancel intent arriving
                            // on the main thread can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // The expander takes over the current playlist's metadata and
                                // expands the resource arrays.
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.category = unexpandedPlaylist.category;
                                expander.source = unexpandedPlaylist.source;

                                // build yields the expanded playlist, which replaces
                                // currentPlaylist below if no cancel intervenes.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if cancelled:
                    if (expander != null && expander.isCancelled()) {
                        // A cancel during expansion discards the result even when one was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the unexpanded playlist, before the static
                        // field is switched to the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        // Broadcast expanded playlist:
                        if (playlist != null) {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the expanded playlist as static field currentPlaylist:
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(responseIntent);
                        }

                        // Runs after the EXPANDED broadcast, so listeners get EXPANDED first and
                        // then SAVED or an error, while the status moves on through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

		}
	}

    /**
     * Called by {@link #onHandleIntent}.
     * @param filename the playlist file to load
     * @param maxAgeMillis the maximum accepted age of the file, or 0 for any age
     * @return The loaded playlist, or null
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader per call replaces the field, so a cancel targets this load.
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
                loader.load(this, filename);
				// A cancel without failure returns null and leaves the status at LOADING; the
				// caller's cancellation check then reports it.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed:
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAgeMillis 86,400,000 and a file stamped 10 hours ago the age is
				// 36,000,000, so it is accepted; a timestamp later than now gives a negative age
				// and counts as stale, and a maxAgeMillis of 0 skips the check.
				long playlistAgeMillis = now - loader.timestamp;
				if (maxAgeMillis > 0 
						&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					// Existing file is too old:
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// FRESH is set and AudioService notified only once the age check has passed.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or an empty or null filename falls straight through to the error path at the
	 * end, as does any IOException from saving.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null
				&& filename != null
				&& !"".equals(filename)) {
			// Set again here because the expand path calls this method without passing through
			// ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the saving loader, which is why onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// If we reached this, save failed:
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename extra is left out when it is null.
		broadcastError(filename, null);
   }


	/**
	 * Runs on the main thread for each start, before the intent is queued, so a cancel flags work
	 * in progress instead of waiting behind it; the cancel intent is still passed on and queued,
	 * and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// If a load or expand is in progress, stop it:
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status readers read shared preferences, so they work without a running service instance;
	 * the stored value stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Keeps the in-memory and the persisted status in step; broadcasts use the first, the static
	 * readers the second.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences("com.ixlevan.usaflorida.Radio97958.PlaylistManager",
					Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	/**
	 * commit writes synchronously on the calling worker thread, so a status read after setStatus
	 * returns sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPrefs =
				getSharedPreferences("com.ixlevan.usaflorida.Radio97958.PlaylistManager",
					Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(responseIntent);
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(responseIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code seed the playlist that a later expand or save acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


}
