/*
 * Runs as a background IntentService that loads, expands and saves one playlist, handling one
 * request at a time on its worker thread and reporting each outcome through local broadcasts.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through a PlaylistLoader and
 * checks its age; EXPAND builds a fuller playlist from four string-array resources with a
 * PlaylistExpander; SAVE writes the held playlist back to a file. The result of LOAD or EXPAND is
 * kept in a static field that other classes read and set through static accessors. Each status
 * change is stored both in memory and in SharedPreferences under "STATUS", so readStatus and its
 * helpers can check progress from any context, while cancellation arrives through onStartCommand
 * on the main thread.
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

public class Radio97918_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance while the process lives. It is replaced by
	 * a successful LOAD or EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a CANCEL request and never reset in this instance, so later LOAD
	 * or EXPAND requests queued to the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader in use so that the main thread can mark it cancelled while the worker is
	 * blocked in load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * The name passed to the superclass names the worker thread.
	 */
	public Radio97918_PlaylistManager() {
		super("Radio97918_PlaylistManager");
	}

	
	/**
	 * Returns null when the loader fails or is cancelled, when the file is stale, or when it
	 * cannot be read. If the loader fails, status becomes ERROR_LOADING; if it is cancelled,
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filenameAndPath, long maxAgeInMilliseconds) {
		
		Playlist playlist = null;
		
		// Create a loader and use it to read the playlist file.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		// Load the playlist.
		try {
			
			// Taken before the read so the age is measured from the start of the load, not from
			// when it finished.
			long loadStartTime = System.currentTimeMillis();
				
			loader.load(this, filenameAndPath);
			
			// A cancelled loader returns null with the status untouched; onHandleIntent then sees
			// loader.isCancelled() and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
				
			// A negative age means the saved timestamp lies in the future; treat it as stale.
			long savedTimestampMilliSecs = loader.timestamp;
			long age = loadStartTime - savedTimestampMilliSecs;
			
			// A max age of 0 or less turns the check off. With the one-day default, a timestamp
			// 90000000 ms older than the start gives age 90000000 > 86400000, so the result is
			// STALE.
			if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist here, before onHandleIntent stores it in
			// loadedPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {		
			// This catch must come before the IOException catch because FileNotFoundException is
			// its subclass; it gives a missing file its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file as writeStatus. Because writeStatus only stores enum
		// names, valueOf can map the string back.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.ixlevan.usaflorida.Radio97918.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", status.name()));
		}
		
		return status;
	}
	
	
	static Intent createLoadIntent(Context context, String filenameAndPath) {
		
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.LOAD", null, context, Radio97918_PlaylistManager.class);
		// The extra keys use the shorter prefix, not getActionPrefix().
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filenameAndPath);
		
		// A maximum age of 0 means the loaded playlist never expires.
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return intent;
	}
	
    
    /**
     * Only the action and broadcast names use this prefix; extra keys start with
     * "com.ixlevan.usaflorida.PlaylistManager.extra.".
     */
    public static String getActionPrefix() {
    	return "com.ixlevan.usaflorida.Radio97918.PlaylistManager.";
    }

    
    /**
     * Lets other code replace the held playlist, for example before sending an EXPAND or SAVE
     * request.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
	
	private void savePlaylist(Playlist playlist, String filenameAndPath) {

		// Null or empty input ends as ERROR_SAVING. When filenameAndPath is null, the error
		// broadcast carries no FILENAME extra.
		if (playlist == null || filenameAndPath == null || filenameAndPath.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameAndPath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
	
		// Replacing the loader field with a save loader, while status is SAVING, keeps onDestroy
		// from cancelling the write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		// Save the playlist...
		try {
			
			loader.save(this, filenameAndPath);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filenameAndPath);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameAndPath, null);
		}
		
	}


	/**
	 * commit() writes at once rather than in the background, so a readStatus call made right after
	 * this one sees the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaflorida.Radio97918.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field is set first because broadcastError and the NOT_LOADED broadcast read status
		// right after this call.
		writeStatus("STATUS", status);
	}
	
	
	private void broadcastError(String filenameAndPath, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the failure status before calling this
		// method.
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
		if (filenameAndPath != null) {
			intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filenameAndPath);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastPlaylistSaved(String filenameAndPath) {
		
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filenameAndPath);
		broadcastManager.sendBroadcast(intent);
	}

	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	

	/**
	 * These checks read the persisted value. If an earlier instance stopped mid-operation, they
	 * can report its last status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {

		// Cancel any in-progress playlist loading or expanding.
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}	
		
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}

			
		final String action = intent.getAction();
		
		if ("com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.LOAD".equals(action)) {
			
			// LOADING is written before the filename is checked, so even a bad request briefly
			// shows as loading.
			setStatus(PlaylistStatus.LOADING);
			
			String filenameAndPath = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
			// Defaults to one day.
			long maxAgeInMilliSecs = intent.getLongExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
						
			if (filenameAndPath == null || filenameAndPath.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameAndPath, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filenameAndPath, maxAgeInMilliSecs);
			
			// Checked after loading, so a cancel that arrived after the loader finished still
			// discards the result and reports CANCELLED_LOADING.
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);			
				broadcastError(filenameAndPath, null);
				return;
			}
			
			if (playlist != null) {
				
				if (playlist != null) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					//Save the loaded playlist...
					loadedPlaylist = playlist;
					
					//Let the UI know the playlist has been loaded...
					broadcastIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filenameAndPath);
					broadcastIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				return;
			}
				
			// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filenameAndPath);
			broadcastManager.sendBroadcast(broadcastIntent);
			
		} else if ("com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.EXPAND".equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			// Expands whatever the last LOAD, EXPAND or setLoadedPlaylist left in the static
			// field.
			Playlist playlistToExpand = loadedPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			
			// All four ids must name string-array resources; a missing extra leaves 0, which
			// getStringArray cannot resolve.
			int filesResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String filenameAndPath = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
			// An empty filename turns off the save. A null filename passes this test, and if the
			// flag is true, savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filenameAndPath)) && intent.getBooleanExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist expanded = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {

					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The metadata is copied onto the expander so that the built playlist
						// keeps the original's author, description, source and category.
						expander.author = playlistToExpand.author;
						expander.description = playlistToExpand.description;
						expander.source = playlistToExpand.source;
						expander.category = playlistToExpand.category;
						expanded = expander
							.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			
			// The expander was cancelled while it was running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
				broadcastError(null, playlistId);
				return;
			}
			
			if (expanded != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// Called before loadedPlaylist is replaced, so getLoadedPlaylist still returns the
				// unexpanded playlist during this call.
				AudioService.onPlaylistExpanded(playlistToExpand);
				
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Save the expanded playlist...
					loadedPlaylist = expanded;
					
					// Let the UI know that the expanded version is now available.
					broadcastIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs after the EXPANDED broadcast, and its SAVING then SAVED or
				// ERROR_SAVING status overwrites EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filenameAndPath);
				}
				
				return;
			}
			
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		
		} else if ("com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.SAVE".equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);

			// If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
			Playlist playlistToSave = loadedPlaylist;
			
			String filenameAndPath = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
						
			savePlaylist(playlistToSave, filenameAndPath);

		} else if ("com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.CANCEL".equals(action)) {
			//Do nothing here -- see onStartCommand...
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier request. The CANCEL intent itself is still queued,
		// and onHandleIntent ignores it.
		if (intent != null 
				&& "com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			//No need for a result -- we're going to try and stop the service here...
			stopSelf();
		}
		
		// The superclass queues the intent for the worker thread, which delivers it to
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
