/*
 * Runs playlist work on the IntentService worker thread for four actions: LOAD reads a playlist
 * file, EXPAND builds a fuller playlist from string-array resources, SAVE writes the current
 * playlist, and CANCEL stops whatever is running. Each step records its progress through
 * setStatus, which keeps the status in a field and also in SharedPreferences, so the static query
 * methods can read it from other components. Results go out as local broadcasts, and the playlist
 * itself is kept in the static currentPlaylist. EXPAND and SAVE work on currentPlaylist, so it
 * must first be set by a successful LOAD or by setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, so it can interrupt the intent being handled.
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
 * Manages a Playlist in a separate thread.
 * 
 * It can load a playlist file and broadcast the loaded playlist to any
 * interested components.
 * 
 * It can take a playlist object and expand it.
 * 
 */
public class Radio97955_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file name that holds the persisted status; getPrefix derives a key prefix
	 * from it.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97955.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static and shared by every instance and thread; a fresh LOAD, a successful EXPAND or
	 * setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it
	 * to report why work failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns the loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager; 
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class, so it stays true for the rest
	 * of this service instance's life.
	 */
	private volatile boolean cancelled;

	public Radio97955_PlaylistManager() {
		super("Radio97955_PlaylistManager");
	}
	
	/**
	 * Creates an Intent for this IntentService to load a playlist file 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent; onHandleIntent dispatches on this action string and reads the extras
		// below.
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.LOAD", null, context, Radio97955_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0: a playlist of any age is accepted
		return intent;
	}
	
	/**
     * Loads a playlist from the local filesystem.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stays null unless the file loads and passes the age check; on every other path the
		// reason is left in status.
		Playlist loadedPlaylist = null;
		loader= new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader sets no status here; onHandleIntent's cancellation check then
				// sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// not loaded
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// we have a loaded playlist - is it stale?
					long age = now - loader.timestamp;
					// A positive maxAge enables the check: with maxAge 86400000 (one day) and a
					// timestamp two days old, age is 172800000, which exceeds it, so the result is
					// STALE. A future timestamp (negative age) is also stale, while maxAge 0
					// accepts any age.
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						// stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores currentPlaylist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works without a running service; it returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME+".";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio97955_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The EXPAND and SAVE actions both end here. A null playlist, or a null or empty filename,
	 * goes straight to ERROR_SAVING. Success returns early, and an IOException falls through to
	 * the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during a save targets this loader, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// if we got here there must have been an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Every status change is written through to preferences, which keeps isExpanding and the other
	 * static checks current.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatusPreference(String tag, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, value.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as the STATUS extra, so callers set the status first; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value, which can still say EXPANDING after the service has stopped if
	 * the work never reached a final status.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)  {
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this instance, so it is created before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() { 
		// A save in progress is not cancelled on destroy; a running or pending loader otherwise
		// is, and so is the expander.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
				// One day applies only when the extra is absent; createLoadIntent always passes 0.
				long maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // one day

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);	

				// check for cancellation
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// This check wins even when loadPlaylist succeeded: the status becomes
					// CANCELLED_LOADING and no PLAYLIST_LOADED broadcast is sent.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
				
				// not cancelled: report whether the playlist was loaded
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}

			
			else if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean savePlaylist = false;
				// Works on a snapshot of the static field; without a current playlist it falls to
				// ERROR_EXPANDING below.
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlist_id = "";
				String filename = "";
				if (playlist != null) {
					playlist_id = playlist.id;
					int fileResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",0);
					int titleResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",0);
					int descResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int typeResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
					// A missing extra gives null, which is not equal to "", so saving can still be
					// requested; savePlaylist then rejects null with ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
					else if (playlist != null) {
						// build the expanded playlist from the resource arrays
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] filelist = resources.getStringArray(fileResId);
								String[] titlelist = resources.getStringArray(titleResId);
								String[] desclist = resources.getStringArray(descResId);
								String[] typelist = resources.getStringArray(typeResId);
								// Reads the volatile field once so that the properties and expand
								// apply to the same expander.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = playlist.description;
								currentExpander.author = playlist.author;
								currentExpander.category = playlist.category;
								currentExpander.source = playlist.source;
								expanded = currentExpander.expand(filelist,titlelist,desclist,typelist).build();
							}
						}
					}
					// A CANCEL that arrives during expand is detected only after expand returns,
					// and the result is then discarded.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist_id);
						return;						
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the pre-expansion playlist; currentPlaylist is replaced with the
						// expanded one just below.
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so a failed save then changes the
						// status to ERROR_SAVING and sends a separate error broadcast.
						if (savePlaylist)
							savePlaylist(expanded,filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			
			
			else if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; it rejects a null currentPlaylist with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME"));
			}
			
			
			else if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as soon as the intent is delivered, so it can interrupt
				// the intent that onHandleIntent is handling; stopSelf then leads to onDestroy.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

 }
