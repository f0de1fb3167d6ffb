/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a playlist from a file,
 * ACTION_EXPAND builds a larger playlist from string-array resources, and ACTION_SAVE writes the
 * current playlist to a file. Each outcome goes back to other components as a local broadcast.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the isLoading-style helpers. The loaded or
 * expanded playlist is kept in a static field rather than on the broadcast. EXPAND and SAVE use
 * that static playlist, so a LOAD or a setCurrentPlaylist call must come first. ACTION_CANCEL is
 * acted on in onStartCommand on the main thread; onHandleIntent checks the cancel flags only after
 * its work returns.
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

public class Radio97923_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action and broadcast names below. The EXTRA_ keys use a different
	 * prefix without the Radio97923 segment, so receivers should use these constants rather than
	 * rebuild the strings.
	 */
	public static String getActionPrefix() {
        return "com.ixlevan.usaflorida.Radio97923.PlaylistManager.";
    }
	
	/**
	 * Actions this service accepts. CANCEL is acted on in onStartCommand; LOAD, EXPAND and SAVE
	 * are handled in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Actions of the local broadcasts sent back. Each one also carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Private SharedPreferences file that holds the last status as the enum's name() under
     * STATUS_KEY.
     */
    private final static String PLAYLIST_MANAGER_PREFERENCES =
    		"com.ixlevan.usaflorida.Radio97923.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";
    
    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand and is read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand. Nothing here resets it to false, so later LOAD or
     * EXPAND requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    
	public Radio97923_PlaylistManager() {
		// The string passed to super names the worker thread.
		super("Radio97923_PlaylistManager");
	}
	
	/** Creates an Intent to use for controlling this service. */
	static Intent createLoadIntent(Context context, String filename) {
		// Passes a max age of 0, which turns off the staleness check in loadPlaylist. A LOAD
		// intent without this extra gets 86400000 instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97923_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns null on a stale, cancelled, failed or missing file, or on an IO error. Every case
     * except cancellation also records a status, and onHandleIntent uses that status to build its
     * reply.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Use PlaylistLoader to load the playlist.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before the read, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load leaves the status at LOADING and returns null. The caller then
            // checks for cancellation. A failed load sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms older than now, age
                // 90000000 exceeds maxAge, so the status is STALE and null is returned. A negative
                // age (a timestamp in the future) is also stale. A maxAge of 0 or less skips the
                // check.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
        
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // Inform AudioService that the Playlist has been loaded.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
        	ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
	
	/** Reads the current status from the preferences. */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	// Defaults to UNKNOWN when nothing has been saved yet. Enum.valueOf throws
    	// IllegalArgumentException if the stored string is not a constant name; saveStatus only
    	// ever stores name().
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_KEY)) {
    			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    /** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Lets other code supply the playlist that a later EXPAND or SAVE acts on, without a LOAD.
		Radio97923_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/** Saves the current status to preferences. */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences are written, because broadcastError reads the
		// field, not the preferences.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	/**
     * Broadcasts the fact that a Playlist has been sucessfully saved.
     * @param filename The name of the file written to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // Add a category and action to identify the broadcast.
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the path of the file written to.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast the intent.
        broadcaster.sendBroadcast(intent);
    }

    /** Saves information to the preferences. */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so another component calling readStatus sees the new
        // value once setStatus returns.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /** Saves a playlist to the given file. */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename skips the write and goes straight to the
        // ERROR_SAVING branch below. On success the method returns before reaching it.
        if (pl != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException ioe) {
            	ioe.printStackTrace();
            }
        }
        
        // Reached on invalid input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /** Broadcasts a message to indicate an error in the requested task. */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        // Add a category and action to identify the broadcast.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Add the reason for failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        // Add the name of the file involved.
        if (filename != null) {
            // Null filename and id are left off the broadcast, so receivers must allow for their
            // absence.
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        // Add the id of the playlist involved.
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        
        // Broadcast the intent.
        broadcaster.sendBroadcast(intent);
    }
	
	/** Returns the current Playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Returns true if the PlaylistManager is current expanding a Playlist. */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted status, so it works from any component holding a ContextWrapper, not
		// only inside the service.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the PlaylistManager is current loading a Playlist. */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here, and also as saving in isSaving, because an expand may
		// save its result afterwards.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the PlaylistManager is current saving a Playlist. */
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Create a broadcaster to send messages to other components.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // Cancel any loading and expanding.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
	        setStatus(PlaylistStatus.LOADING);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // When the extra is absent the max age defaults to 86400000; createLoadIntent passes 0
	        // instead.
	        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        
	        if (filename != null && !"".equals(filename)) {
	            final Playlist pl = loadPlaylist(filename, maxAge);
	            // Cancellation is checked after loadPlaylist returns and wins even if a playlist
	            // was produced. In that case the broadcast is an error with CANCELLED_LOADING.
	            if (cancelled || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers fetch the playlist through getCurrentPlaylist; only its
                        // filename and id travel on the broadcast.
                        currentPlaylist = pl; // static - not on the broadcast
                        broadcast.putExtra(Radio97923_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Radio97923_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
		            final Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // The status can be NOT_FOUND, STALE or ERROR_LOADING.
		            broadcast.putExtra(Radio97923_PlaylistManager.EXTRA_STATUS, status.name());
		            broadcast.putExtra(Radio97923_PlaylistManager.EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(broadcast);
	            }
	        } else {
	            // A null or empty filename is treated as a load error without touching the loader.
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
	        }
	        
		} else if (ACTION_EXPAND.equals(action)) {
		    // Status becomes EXPANDING before anything is checked, so isLoading and isSaving both
		    // report true until this branch ends.
		    setStatus(PlaylistStatus.EXPANDING);
		    Playlist pl = currentPlaylist;
		    if (pl != null) {
	            String id = pl.id;
	            
	            // Each resource id defaults to 0 when its extra is missing.
	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saving follows only when the extra is true and the filename is not empty. A null
	            // filename with the extra set still tries to save, and savePlaylist then reports
	            // ERROR_SAVING.
	            boolean save = "".equals(filename) ? false : 
	                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            
	            // Expand then check status. If cancelled, throw error. If not cancelled but an error
	            // has occurred, throw error. If not cancelled and no error has occurred, then check 
	            // to see if we want to save as well as expanding.
	            final Playlist newPl;
	            // A CANCEL that arrived before this request skips the expansion entirely.
	            if (cancelled) {
	                // Already been cancelled, so don't attempt.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    newPl = null;
                    return;
                } else if (pl != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            // The four arrays are passed to expand in this order: files, titles,
                            // descriptions, track types.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata from the source playlist is copied onto the expander so the
                            // built playlist keeps it.
                            expander.description = pl.description;
                            expander.path = pl.folder;
                            expander.author = pl.author;
                            expander.category = pl.category;
                            newPl = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            // Can't do any playlist-specific expanding without the default 
                            // PlaylistExpander.
                            newPl = null;
                        }
                    } else { 
                        // Can't do any playlist-specific expading without resources.
                        newPl = null;
                    }
                } else {
                    newPl = null;
                }

                /*
                 * Get the current PlaylistExpander and check to see if it's been cancelled.
                 */
	                if (expander != null && expander.isCancelled()) {
    	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, id);
    	                return;
    	            }
	                if (newPl != null) {
    	                setStatus(PlaylistStatus.EXPANDED);
    	                
    	                // Inform AudioService that the Playlist has been expanded.
    	                AudioService.onPlaylistExpanded(pl);
    	                if (newPl != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a following SAVE
                            // or EXPAND acts on it.
                            currentPlaylist = newPl; // static - not on the broadcast
                            broadcast.putExtra(Radio97923_PlaylistManager.EXTRA_PLAYLIST_ID, newPl.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
            
    	                // The save runs after the EXPANDED broadcast, moving the status on to
    	                // SAVING and then SAVED or ERROR_SAVING.
    	                if (save) {
    	                    savePlaylist(newPl, filename);
    	                }
    	            } else {
    	                setStatus(PlaylistStatus.ERROR_EXPANDING);
    	                broadcastError(null, id);
    	            }
		        } else {
			      // Reached when no current playlist exists.
			      setStatus(PlaylistStatus.ERROR_EXPANDING);
			      broadcastError(null, null);
			}
	        
		} else if (ACTION_SAVE.equals(action)) {
		    // Marked SAVING even before the inputs are checked. savePlaylist then replaces it with
		    // SAVED or ERROR_SAVING.
		    setStatus(PlaylistStatus.SAVING);
			Playlist pl = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        // Runs on the main thread as soon as the intent arrives, so it can flag work already
	        // running in onHandleIntent. The intent is still passed to super and queued, where
	        // onHandleIntent does nothing with it.
	        if (ACTION_CANCEL.equals(intent.getAction())) {
	            cancelled = true;
	            if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	                expander.cancel();
	            }
	            // Stops the service without a start id; onDestroy then repeats the cancellation of
	            // a loader or expander that is still active.
	            stopSelf();
	        }
	    }
		return super.onStartCommand(intent, flags, startId);
	}
}
