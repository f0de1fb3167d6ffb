/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. Each request goes through onHandleIntent on a worker thread. It calls
 * loadPlaylist or savePlaylist, stores a successful playlist in the static currentPlaylist, and
 * broadcasts either success or an error carrying the current status. Every status change goes
 * through setStatus, which also writes it to shared preferences, so the static readStatus helpers
 * can report progress to other components. A cancel request is acted on in onStartCommand on the
 * main thread: it sets the volatile cancelled flag and cancels the shared loader and expander, and
 * onHandleIntent checks these once its work returns.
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

public class Radio97938_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for both incoming request actions and outgoing broadcast actions; it is also returned
	 * by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97938.PlaylistManager.";

	private static final String LOG_NAME = "Radio97938_PlaylistManager";
	private static final String SHARED_PREFS_NAME = "com.ixlevan.usaflorida.Radio97938.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used here when a load intent lacks EXTRA_MAX_AGE; createLoadIntent always sets 0, which
	 * turns the staleness check off.
	 */
	static final long DEFAULT_MAX_AGE = 86400000;	// 24 hours
	
	static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
										"com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
										"com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
										"com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent for failures and cancellations, but not for a load that simply ends without a playlist.
	 * It carries EXTRA_STATUS with the status name, plus the filename or playlist id when known.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set, it is never cleared in this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it to report the outcome of a
	 * request.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds whichever loader ran last: the one from loadPlaylist or the saving one from
	 * savePlaylist. Cancel handling and onDestroy reach it through this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared across service instances: set by a successful load or expand, and read by EXPAND and
	 * SAVE requests and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		
		Radio97938_PlaylistManager.currentPlaylist = currentPlaylist;
	}	
	
	public Radio97938_PlaylistManager() {
		
		super(LOG_NAME);
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds an explicit LOAD intent with max age 0, so loadPlaylist skips the staleness check and
	 * accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent inIntent = new Intent(ACTION_LOAD, null, context,
									 Radio97938_PlaylistManager.class);
		inIntent.putExtra(EXTRA_FILENAME, filename);
		inIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return inIntent;
	} 
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with no extra the limit is 86400000 ms, so a playlist saved 25 hours
				// earlier is 90000000 ms old and is reported STALE.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				
				// A null or empty name fails before any loader is created; when the name is null,
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation takes precedence over the result, so a playlist returned just
				// before the cancel took effect is dropped.
				if (cancelled ||
				    (loader != null && loader.isCancelled()) ||
				    (expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers of PLAYLIST_LOADED can fetch it
					// through getCurrentPlaylist; the status stays FRESH as loadPlaylist set it.
					currentPlaylist = playlist;
					outIntent.putExtra(EXTRA_FILENAME, filename);
					outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(outIntent);
				} else {
					Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, the last also when the loader reports failure.
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(outIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist; the expanded copy replaces it only after
				// expansion succeeds.
				Playlist unexpandedPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {						
					playlistId = unexpandedPlaylist.id;
					// All four array ids must be supplied, because the default 0 names no resource
					// and getStringArray throws Resources.NotFoundException for an unknown id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename rules out saving. A null filename keeps the extra's value,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename))
											   ? false 
											   : intent.getBooleanExtra(
													  			EXTRA_SAVE_AFTER_EXPANDING, 
													  			false);
					
					// Only the flag is checked here, because the expander for this request has not
					// been created yet.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
												unexpandedPlaylist.id, 
												unexpandedPlaylist.name);
							
							if (expander != null) {
								String[] refs = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Metadata carries over unchanged; only the track list comes from
								// the resource arrays.
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.category = unexpandedPlaylist.category;
								expander.source = unexpandedPlaylist.source;
								
								expandedPlaylist = expander.expand(refs, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Expander cancellation is checked before the result, so a cancelled expand is
					// never published as EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Tell audio service that playlist has expanded
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced after the audio service is told and before the broadcast, so
						// receivers see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(outIntent);
						
						// Saving runs within the same request, after the EXPANDED broadcast, and
						// leaves the status SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {							
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {						
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing filename ends in ERROR_SAVING through
				// savePlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}		
		}
	}
	
	@Override
	public int onStartCommand(Intent intent,
			 				  int flags, 
			 				  int startId) {

		// Handled here rather than in the queue, because onHandleIntent runs requests one at a
		// time and would only see a queued cancel after the running work finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {	

			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent still reaches super.onStartCommand and is queued, and onHandleIntent
		// ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// While the status is SAVING, the loader field holds the saving loader from savePlaylist,
		// so it is left alone.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Only a running or pending expander is cancelled; a finished one is left as it is.
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}

		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Time is taken before loading, so the age is measured from the start of the
				// request rather than from the end of the read.
				long timeNow = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && 
					!loader.hasFailed()) {

					// Example: a timestamp of 1000 and a timeNow of 500 give an age of -500, a
					// timestamp in the future, which also counts as stale whenever a limit is set.
					long age = timeNow - loader.timestamp;

					if (maxAge > 0 &&
						(age < 0 ||
					     age > maxAge)) {

						setStatus(PlaylistStatus.STALE);

						return playlist;
					}

					// Built only for a fresh playlist; a stale one returns null with status STALE.
					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reassigns the shared loader field, so a cancel or onDestroy during this call reaches the
		// saving loader.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the caller continues and
	 * readStatus in other components can see it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell, for example, CANCELLED_LOADING from ERROR_LOADING
		// under the same action.
		outIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(outIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {

		Intent outIntent = new Intent();

		outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(outIntent);
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. A stored string must be a PlaylistStatus
	 * name, as setStatus writes, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		
		prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		return (prefs == null || !prefs.contains(STATUS_KEY))
				? defaultStatus
				: PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
														 defaultStatus.name()));
	}
		
	/**
	 * Reads the persisted status rather than a service field, so any component with a
	 * ContextWrapper can call it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
    public static String getActionPrefix() {
    	
    	return ACTION_PREFIX;
    }
}
