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
 * Manages {@link Playlist}'s on behalf of the {@link AudioService} and the UI.
 */
public class Radio97951_PlaylistManager extends IntentService {

	/** Prefix of this manager's actions and broadcasts. */
	private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97951.PlaylistManager.";

	/** Prefix of this manager's extras. */
	private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";

	/** Indicates the playlist status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Name of preferences file for the {@link Playlist} manager. */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.ixlevan.usaflorida.Radio97951.PlaylistManager";
	
	/** Used to load playlists. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Used to expand playlists. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** 
	 * Load the playlist file named in {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";

    /**
     * Expand the current playlist using the string array resources named in
     * this intent's extras.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";

    /**
     * Save the current playlist into the file named in {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";

    /**
     * Cancel an ongoing loading or expanding.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    
    /** Indicates playlist status. */
    public static final String EXTRA_STATUS = EXTRA_PREFIX
            + "extra.STATUS";
    
    /** Indicates an Id for a playlist. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";

    /** Indicates the file name of a playlist. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";

    /** Maximum age in millisec of a {@link Playlist} to consider it effectively stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
    		+ "extra.MAX_AGE_MILLISECS";
    
    /** Resource id of the string array listing file names for a playlist. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    
    /** Resource id of the string array listing titles for tracks in a playlist. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    
    /** Resource id of the string array listing descriptions for tracks in a playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    
    /** Resource id of the string array listing track types for tracks in a playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Whether to save the expanded playlist into the file named in
     * {@link #EXTRA_FILENAME}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    
    /** Broadcast indicating that a playlist was loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    
    /** Broadcast indicating that a playlist was NOT loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** Broadcast indicating that a playlist was expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    
    /** Broadcast indicating that a playlist was saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    
    /** Broadcast indicating an error occurred. */
    private static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    /** Used to send this manager's local broadcasts. */
    private LocalBroadcastManager localBroadcastManager;

    /** Currently active playlist. */
    private static Playlist currentPlaylist;
    
    /** Whether or not an ongoing operation was cancelled. */
    private volatile boolean cancelled;

	/**
	 * Required no-argument constructor.
	 */
	public Radio97951_PlaylistManager() {
		// IntentService runs onHandleIntent on one worker thread, one queued intent at a time, so
		// a LOAD, EXPAND and SAVE never overlap each other.
		super("Radio97951_PlaylistManager");
	}

	/**
	 * Creates an intent for loading the specified file.
	 * 
	 * @param context
	 *            Context from which to load playlist.
	 * @param fileName
	 *            Name of file holding playlist information.
	 * 
	 * @return Intent for loading the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio97951_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 skips the staleness check in loadPlaylist, so this intent never ends in
		// STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load
		return loadIntent;
	}

	/**
	 * Loads the specified playlist, unless it is stale.
	 * 
	 * @param playlistName
	 *            Name of playlist to load.
	 * @param maxAgeMilliSecs
	 *            Maximum age in millisec of a {@link Playlist} to consider it effectively stale. <br />
	 *            If stale, then do not load.
	 * 
	 * @return null if the playlist was not loaded, otherwise the loaded
	 *         playlist.
	 */
	private Playlist loadPlaylist(final String playlistName, final long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long loadStarted_millisec = System.currentTimeMillis();

				// load the playlist
				playlistLoader.load(this, playlistName);
				// A cancelled or failed load returns null; onHandleIntent then tells cancellation
				// apart by asking the loader.
				if (playlistLoader.isCancelled()) {
					return loadedPlaylist;
				}

				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return loadedPlaylist;
				}
				// Age is measured from the loader's timestamp to the moment loading began, e.g. a
				// timestamp 90,000,000 ms before the start gives an age above the 86,400,000 ms
				// default, so the playlist is STALE.
				long playlistAgeMillisecs = loadStarted_millisec - playlistLoader.timestamp;
				if (maxAgeMilliSecs > 0) {
					// A negative age means the timestamp lies after the start time; it is treated
					// as stale too.
					if (playlistAgeMillisecs < 0 || 
							playlistAgeMillisecs > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
				}
				// construct the playlist
				loadedPlaylist = playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService receives the playlist here, before onHandleIntent stores it as the
				// current playlist and broadcasts it.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Returns current playlist status.
	 * 
	 * @return Current playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws if the stored name is no longer a PlaylistStatus constant, so
				// renaming a constant breaks reading status persisted earlier.
				readStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}
	
	/**
	 * Returns string prefix for all of this manager's actions.
	 * 
	 * @return String prefix for all of this manager's actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist to specified.
	 * 
	 * @param playlist
	 *            Current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// The field is static, so the playlist outlives this service instance, which is destroyed
		// once its queue is empty.
		Radio97951_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
     * Saves the specified playlist to specified file.
     * 
     * @param playlist
     *            Playlist to save.
     * @param fileName
     *            Name of file to save.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
    	// A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
    	// broadcast.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		// While the status is SAVING, onDestroy leaves the loader uncancelled.
    		setStatus(PlaylistStatus.SAVING);
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
	        try {
	        	playlistLoader.save(this, fileName);
	        	setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here skips the error path below; only an IOException or rejected input
				// reaches it.
				return;
	        } catch (final IOException e) {
	            e.printStackTrace();
	        }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);			
    }

    /**
     * Sets current playlist status to specified.
     * 
     * @param status
     *            Current playlist status.
     */
    private void setStatus(final PlaylistStatus status) {
		// The field feeds this instance's broadcasts; the persisted copy lets the static
		// isLoading-style queries work without the service instance.
		this.status = status;
		persistStatus("STATUS", status);
	}

	/**
	 * Broadcast that a playlist was saved.
	 * 
	 * @param fileName The file to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persists current playlist status under the specified key.
	 * 
	 * @param key
	 *            Preferences key.
	 * @param status
	 *            Current playlist status.
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this call already sees
				// the new status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current error status.
	 * 
	 * @param fileName
	 *            Name of the playlist file, or null.
	 * @param playlistId
	 *            Id of the playlist, or null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so callers set the error status before
		// calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns true if expanding.
	 * 
	 * @return True if expanding.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if potentially loading or expanding.
	 * 
	 * @return True if potentially loading or expanding.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if potentially saving or expanding.
	 * 
	 * @return True if potentially saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/*
	 ************************** Android methods below *************************
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is the one writing the file, so it is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && 
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than 24 h (86,400,000 ms) counts as stale.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((playlistName == null) || "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);			
				} else {
					final Playlist playlist = loadPlaylist(
							playlistName, maxAgeMilliSecs);
					// The cancelled flag comes from onStartCommand on the main thread; the loader
					// and expander states cover a cancel that arrived mid-operation.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);			
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the loaded one.
							Radio97951_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy keeps the expansion working on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist compactPlaylist = currentPlaylist; 
				if (compactPlaylist != null) {
					final String compactPlaylistId = compactPlaylist.id;
					// All four resource ids must be supplied; getStringArray throws
					// Resources.NotFoundException for a missing id defaulting to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty file name disables saving; a null name still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);			
						return;
					} else if (compactPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = compactPlaylist.description;
								playlistExpander.author = compactPlaylist.author;
								playlistExpander.category = compactPlaylist.category;
								playlistExpander.source = compactPlaylist.source;
								expandedPlaylist = playlistExpander.
										expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylistId);			
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(compactPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio97951_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, compactPlaylistId);			
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);			
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Cancellation is handled here on the main thread because onHandleIntent would only see
        // the CANCEL intent after the running operation finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset here, so later queued intents in this instance also see
                // it set.
                this.cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }	
}
