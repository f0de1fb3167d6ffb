/*
 * Runs playlist work as a queued background service: load, expand and save requests arrive as
 * intents and are handled one at a time on the service's worker thread, while cancel requests take
 * effect at once in onStartCommand. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can poll it through the static getStatus
 * helpers. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. A playlist from a successful load or expand is kept in a static field that later expand
 * and save requests work on, so a load normally has to come before them.
 */
package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaflorida.Playlist.PlaylistExpander;
import com.ixlevan.usaflorida.Playlist.PlaylistLoader;
import com.ixlevan.usaflorida.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97939_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix of the action and broadcast strings below, exposed through getActionPrefix;
	 * the extra keys use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.";
	
	/**
	 * Preferences file that holds the last status under STATUS, so getStatus can read it even when
	 * no service instance is running.
	 */
	private static final String SHARED_PREFS_NAME = "com.ixlevan.usaflorida.Radio97939.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Age limit used when a load intent carries no max-age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	public static final String ACTION_LOAD   = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED     = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = "com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME                = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID            = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less accepts a saved playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS       = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID             = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                  = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	
	/**
	 * Static so it outlives service instances; written by a fresh load, a successful expand and
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared, so any load or expand still queued on this
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	
	public Radio97939_PlaylistManager()
	{
		super("Radio97939_PlaylistManager");
	}

	
	/**
	 * Builds a load request with max age 0, so the loaded playlist is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97939_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Reads the status that setStatus persisted, falling back to UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			String s = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}

		return status;
	}
	

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public static String getActionPrefix()
	{
	    return ACTION_PREFIX;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// If the service is being stopped, cancel any activity.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
			
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread instead of waiting its turn.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				Radio97939_PlaylistManager.this.stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					// loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// and returns a playlist only in the FRESH case.
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked first, so a playlist that finished loading is
					// dropped if a cancel arrived meanwhile, and currentPlaylist keeps its old
					// value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING. It is ERROR_LOADING also when the loader reported an
						// error without throwing.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					// A null or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				// Local copy of the static field, so a concurrent setCurrentPlaylist cannot change
				// which playlist is expanded.
				final Playlist preExpandedPlaylist = currentPlaylist;
				if (preExpandedPlaylist != null) {
					playlistId = preExpandedPlaylist.id;
					// Resource ids missing from the intent default to 0.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before expansion starts skips the work and returns without
					// creating an expander.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandedPlaylist.id);
						return;
					}
					else if (preExpandedPlaylist != null) {
					    Resources resources = getResources();
					    if (resources != null) {
						    expander = new PlaylistExpander(preExpandedPlaylist.id, preExpandedPlaylist.name);
						    if (expander != null) {
						        String[] files = resources.getStringArray(filesArrayResId);
						        String[] titles = resources.getStringArray(titlesArrayResId);
						        String[] descriptions = resources.getStringArray(descriptionsArrayResId);
						        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
	
						        // Metadata is copied from the source playlist onto the expander
						        // before expanding, so the built playlist keeps it.
						        expander.description = preExpandedPlaylist.description;
						        expander.author = preExpandedPlaylist.author;
						        expander.category = preExpandedPlaylist.category;
						        expander.source = preExpandedPlaylist.source;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						    }
					    }
					}
					
					// Checked before the result, so an expansion cancelled partway discards what
					// was built and leaves currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandedPlaylist.id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the pre-expansion playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(preExpandedPlaylist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
					
						if (saveAfterExpanding) {
							// Saving runs in the same worker call, so SAVING and then SAVED or
							// ERROR_SAVING follow EXPANDED, and a second broadcast is sent.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever was last loaded or expanded; if there is nothing, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}

	
	/**
	 * Returns the playlist only when loading succeeded and its timestamp lies within
	 * maxAgeMilliSecs of the moment loading began. With the one-day default, a timestamp three
	 * hours old gives an age of 10,800,000, which is at most 86,400,000, so the status becomes
	 * FRESH; a timestamp two days old gives STALE. A timestamp later than now makes the age
	 * negative, which is STALE unless the limit is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled without failing, no status is set here, and the
				// caller's cancellation check handles it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to be
				// reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	/**
	 * Writes the playlist through a new PlaylistLoader, which replaces the loader field that
	 * onDestroy and cancel look at. A null playlist, a null or empty filename or an IOException
	 * ends in ERROR_SAVING and an error broadcast; success ends in SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks the worker thread until the value is written to disk.
				editor.commit();
			}
		}
	}

	
	/**
	 * Keeps the in-memory field, used by onDestroy and the broadcasts, in step with the persisted
	 * copy that getStatus reads.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		putStatus(SHARED_PREFS_KEY_STATUS, this.status);
	}

	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent as the error reason, so callers set the status before calling
		// this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
