/*
 * Runs playlist work on an IntentService worker thread. LOAD intents read a file through a
 * PlaylistLoader. EXPAND intents rebuild the static loaded playlist from four string-array
 * resources through a PlaylistExpander, and may then save it. SAVE intents write the loaded
 * playlist. Each step writes its PlaylistStatus to a shared preferences file so the static
 * readStatus helpers can report progress to other components, and results go out as local
 * broadcasts named with getActionPrefix. CANCEL is caught in onStartCommand, which runs before
 * queued work reaches onHandleIntent, and flags the current loader and expander.
 */
package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an IntentService that loads, expands and saves the shared Playlist.
 */
public class Radio97956_PlaylistManager extends IntentService {
	
	/**
	 * Loader and expander of the job in progress; volatile because onStartCommand and onDestroy
	 * run on the main thread and cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by a CANCEL intent and never reset, so any later LOAD or EXPAND job handled by this
	 * service instance also ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	//  for easy access for anything that cares to use it
	private static Playlist loadedPlaylist = null;

	/**
	 * Create an intent suitable for telling PlaylistManager to load the Playlist
	 * @param context - needed for creating the intent
	 * @param filename - the filename to read the playlist from
	 * @return an intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept a file of any age. Intents without the extra
		// get 86400000 ms (24 hours) in onHandleIntent instead.
		Intent intent = new Intent(Radio97956_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio97956_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return(intent);
	}

	/**
	 * Read the playlist from a file
	 * @param filename - the filename to read the playlist from
	 * @param maxAgeMillisecs - the maximum age in milliseconds that is allowed, 0 or less for any age
	 * @return - the read playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before loading, so the age compares the file's timestamp with the start of
				// the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load that throws nothing returns null and leaves the status as the
				// caller set it; a failed one stores ERROR_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					boolean usePlaylist = true;

					if(maxAgeMillisecs > 0) {
						long age = now - playlistLoader.timestamp;
						// Example: now 1000, timestamp 400, max 500 gives age 600, so the status
						// is STALE and null is returned; a timestamp later than now also counts as
						// stale.
						usePlaylist = age >= 0 && age <= maxAgeMillisecs;
					}
					if(usePlaylist) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist
						// statically and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
				else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				// A missing file gets its own status, separate from other read errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}
	
	/**
	 * Read the status from the shared preferences
	 * @param contextWrapper - usually an activity
	 * @return - the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		// Same preferences name and mode 0 (private) as writeStatus, so this reads what the
		// service last wrote, even from another component.
		SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences("com.ixlevan.usaflorida.Radio97956.PlaylistManager", 0);
		if(playlistPrefs != null) {
			if(playlistPrefs.contains("STATUS")) {
				// valueOf needs the stored text to be an exact enum constant name; writeStatus
				// stores name(), so the two match.
				status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(status);
	}

	static public String getActionPrefix() {
		return("com.ixlevan.usaflorida.Radio97956.PlaylistManager.");
	}

	public Radio97956_PlaylistManager() {
		super("Radio97956_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, such as a SAVE before any load, or a null or empty filename fails at
		// once with ERROR_SAVING and an error broadcast.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This loader wraps the existing playlist for writing and replaces the field. A CANCEL
		// during the save sets its state, while onDestroy leaves it alone because the status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Updates the field and the shared preference together, so in-process code and readStatus
		// see the same status.
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus status) {
	
		SharedPreferences playlistPrefs = getSharedPreferences("com.ixlevan.usaflorida.Radio97956.PlaylistManager", 0);
		if(playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status was set just before the call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null) {
			broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last status the service wrote,
	 * not a live check of the worker.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it; LocalBroadcastManager delivers only
		// within this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//  kill off the playlist loader
		if(status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is cancelled, and not while the status is SAVING;
			// the expander below is cancelled regardless of status.
			if(playlistLoader != null) {
				if(playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		//  kill off the playlist expander
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if((Radio97956_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if(playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation is checked after the load returns: the service flag, the
					// loader, and any expander left from an earlier EXPAND job. Any of them turns
					// the result into CANCELLED_LOADING.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())) {
						if(!cancelled && (playlistExpander == null || !playlistExpander.isCancelled())) {
							if(playlist != null) {
								if(playlist != null) {
									final Intent broadcast = new Intent();
									broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The playlist becomes the static one before the broadcast, so
									// receivers can read it with getLoadedPlaylist.
									loadedPlaylist = playlist;
									broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", playlistFilename);
									broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									this.broadcastManager.sendBroadcast(broadcast);
								}
							}
							else {
								final Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// status here is the one loadPlaylist set, such as STALE,
								// NOT_FOUND or ERROR_LOADING.
								broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
								broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", playlistFilename);
								this.broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(playlistFilename, null);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
			}
			else if((Radio97956_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once, so the whole job works on one playlist even if
				// setLoadedPlaylist changes it meanwhile.
				Playlist currentPlaylist = loadedPlaylist;
				if(currentPlaylist != null) {
					String playlistID = currentPlaylist.id;
					final int filesResID = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
					// A save follows only when the flag is set and the filename is not empty. A
					// null filename passes this test and then fails in savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					else {
						if(currentPlaylist != null) {
							android.content.res.Resources resources = getResources();
							if(resources != null) {
								// The expander starts from the current playlist's id and name, and
								// copies its author, description, category and source below.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if(playlistExpander != null) {
									// The four resource ids come from the intent and default to 0
									// when absent; the arrays are passed to expand in this order.
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
									//  configure properties
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.category = currentPlaylist.category;
									playlistExpander.source = currentPlaylist.source;

									//  expand
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander takes precedence over a built result, so a playlist
					// built after CANCEL is discarded.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if(playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast
							// and before the optional save, so the save writes this new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((Radio97956_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVING is stored here and again in savePlaylist; a null loadedPlaylist becomes
				// ERROR_SAVING there.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			}
			else if((Radio97956_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				//  handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel
		// reaches a job already running in onHandleIntent.
		if(intent != null && (Radio97956_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The CANCEL intent still goes to super.onStartCommand and is queued, and
			// onHandleIntent ignores it.
			stopSelf();
		}
		//  make sure to return the return value from the super class
		return(super.onStartCommand(intent, flags, startId));
	}
}
