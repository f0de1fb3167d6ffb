/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through a Playlist.PlaylistLoader, EXPAND builds a new playlist from four
 * string-array resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll progress with the static helpers. Results go out
 * as local broadcasts. The static sCurrentPlaylist carries the playlist between actions, so EXPAND
 * and SAVE need an earlier LOAD or setCurrentPlaylist call. CANCEL is caught in onStartCommand,
 * which flags whatever loader or expander is running.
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
 * This service does all the work of loading, unrolling, and saving playlists.  As it does so,
 * it broadcasts status updates about the work it is doing.
 */
public class Radio97960_PlaylistManager extends IntentService 
{
	// IntentService actions handled by this service.
    private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.action.CANCEL";
    
    // Params to the 'LOAD' action
    private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    /**
     * Read with a 24-hour default when absent; zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Params to the 'EXPAND' action
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts are sent for progress and completion
    private static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.ERROR";

	// Params used in broadcasts 
    private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

    // Times in millisecs.
    private static final long HOURS24 = (24L * 60L * 60L * 1000L);

	// Member vars
    private static Playlist sCurrentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Radio97960_PlaylistManager() {
        super("Radio97960_PlaylistManager");
    }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97960_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a playlist loaded through this
		// intent is never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename Name of the file to load the playlist from
	 * @param maxAgeMillisecs If positive and the file is older than this number of millisecs, the playlist
	 * is not loaded and the status is set to STALE.
	 * @return	The newly loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)	return playlist;
		
		try {
			// The time is taken before loading, so age is measured against when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() == false && loader.hasFailed() == false) {
				// Example: a timestamp 1,000 ms old with a 86,400,000 ms limit gives FRESH. A
				// timestamp in the future gives a negative age, which counts as STALE whenever a
				// positive limit is set.
				long ageMillisecs = now - loader.timestamp;
				if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)){
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
	
					// Only a fresh load reaches AudioService; stale files return null without
					// notifying it.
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
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
    
 	static PlaylistStatus readStatus(ContextWrapper context) {
 		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Uses the same preferences file and "STATUS" key that storeStatus writes. valueOf throws
    	// IllegalArgumentException if the stored text is not an enum name.
    	SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaflorida.Radio97960.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

    /**
     * Action prefix to be used on all the intents exchanged between this service and others.
     * 
     * @return Prefix string.
     */
    public static String	getActionPrefix() { return "com.ixlevan.usaflorida.Radio97960.PlaylistManager."; }

    /**
     * Set the current playlist
     * 
     * @param playlist the playlist to make current
     */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the value is shared by every instance of this service in the
		// process.
		sCurrentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is treated as a save failure and reported as an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving. onDestroy sees status SAVING and leaves this
		// loader alone, so a save is not cancelled.
		loader = new Playlist.PlaylistLoader(playlist); 
		if (loader == null) return;
		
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

	/**
	 * Updates both the in-memory field, used by broadcastError, and the stored copy, used by the
	 * static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaflorida.Radio97960.PlaylistManager" , Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is copied into the error, so callers set the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if we are in the process of loading or expanding a playlist.
	 * 
	 * @param context context used to read the stored status
	 * @return true while loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
 
	
	@Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// Pending or running loads are cancelled by setting the loader state directly, but only
		// while no save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
        	    String filename = intent.getStringExtra(EXTRA_FILENAME);
        	    // A missing filename or an empty one fails at once, with ERROR_LOADING in the
        	    // error broadcast.
        	    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, HOURS24);
    	        	if (filename == null || "".equals(filename)) {
    	        		setStatus(PlaylistStatus.ERROR_LOADING);
    					broadcastError(filename, null);
    	        		return;
    	        	}
    	        	
    	        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    				// Cancellation is checked after loading and takes priority, so a CANCEL that
    				// arrives mid-load is reported even if a playlist came back.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    				else if (playlist != null) {
    					if (playlist != null) {
	    					Intent loadedIntent = new Intent();
	    					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
	    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The current playlist is replaced only on a successful, uncancelled
	    					// load.
	    					sCurrentPlaylist = playlist;
	    					loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
    					}
    				}
    				else {
    					Intent loadedIntent = new Intent();
    					loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
    					// ERROR_LOADING.
    					loadedIntent.putExtra(EXTRA_STATUS, status.name());
    					loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
    				}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = sCurrentPlaylist;
            	if (playlist != null) {
	            	String inputPlaylistId = playlist.id;
    	        	// Each resource id falls back to 0 when the extra is missing.
    	        	int rootStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	        	int titleStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	        	int descriptionStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	        	int typeStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
    	        	// Saving happens only when the extra is true and the filename is not empty. A
    	        	// null filename still passes this test, and savePlaylist then reports
    	        	// ERROR_SAVING.
    	        	boolean save = ("".equals(filename) == false ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
    	        	Playlist expandedPlaylist = null;
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlist.id);
    					return;
    				}
    				else {
    					if (playlist != null) {
    						Resources resources = getResources();
    						if (resources != null) {
    							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    		       			if (expander != null) {
	        		        		// The four arrays are read as parallel lists and passed
	        		        		// together to expand.
	        		        		String[] rootPlaylistFiles = resources.getStringArray(rootStringArrayResId);
	        		        		String[] titles = resources.getStringArray(titleStringArrayResId);
	        		        		String[] descriptions = resources.getStringArray(descriptionStringArrayResId);
	        		        		String[] types = resources.getStringArray(typeStringArrayResId);
	        		        		// Carry the playlist's properties over to the expanded one.
	        		        		expander.description = playlist.description;
	        		        		expander.category = playlist.category;
	        		        		expander.author = playlist.author;
	        		        		expander.source = playlist.source;
	        					// Create the new list.
	        		        	expandedPlaylist = expander.expand(rootPlaylistFiles, titles, descriptions, types).build();
	    		       			}
    						}
    					}
    				}
					// Cancellation is checked after expand returns, so a cancelled expansion is
					// reported even if a partial result was built.
					if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, inputPlaylistId);
					}
					else if (expandedPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the input playlist, before sCurrentPlaylist
						// is switched to the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
	    					Intent loadedIntent = new Intent();
	    					loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					sCurrentPlaylist = expandedPlaylist;
	    					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						// Saving runs after the broadcast, moving the stored status on to SAVING
						// and then to SAVED or ERROR_SAVING, so EXPANDED does not remain the final
						// status.
						if (save) savePlaylist(expandedPlaylist, filename);
					}
					else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, inputPlaylistId);
					}
            	}
            	else {	// playlist=null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
        	}
        	else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current; savePlaylist handles a null playlist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
        		Playlist playlist = sCurrentPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
        	}
        	else if (ACTION_CANCEL.equals(action)) {
        		// Cancellation is handled in onStartCommand.
        	}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, not after the queued work
		// finishes, so it can reach a load or expansion already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels any loader or expander still
			// pending.
			stopSelf();
		}
		// The intent is still passed on, so onHandleIntent later receives CANCEL and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
