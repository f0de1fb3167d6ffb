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
public class Radio97915_PlaylistManager extends IntentService {
    /**
     * Used as the worker thread's name, passed to the IntentService constructor.
     */
    private static final String CLASS_SIMPLE_NAME = Radio97915_PlaylistManager.class.getSimpleName();
    
    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String BROADCAST_PREFIX = getActionPrefix()
    		+ "broadcast.";

    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";

    // actions that can be requested by a client, via an Intent
    // passed to the onHandleIntent() method.
    /** Action to load a new playlist */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /** Action to expand the current playlist */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /** Action to save the current playlist */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /** Action to cancel a running load or expansion */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    
    // extras that can be added to the Intents handled or broadcast
    // by this service.
    /**
     * A resource id, that can be passed as an extra with the
     * {@link #ACTION_EXPAND} Intent, representing the array
     * of filenames to add to the current playlist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    /**
     * A resource id, that can be passed as an extra with the
     * {@link #ACTION_EXPAND} Intent, representing the array
     * of titles for the files (in {@link #EXTRA_FILES_RES_ID}) to add
     * to the current playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    /**
     * A resource id, that can be passed as an extra with the
     * {@link #ACTION_EXPAND} Intent, representing the array
     * of descriptions for the files (in {@link #EXTRA_FILES_RES_ID}) to add
     * to the current playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    /**
     * A resource id, that can be passed as an extra with the
     * {@link #ACTION_EXPAND} Intent, representing the array
     * of track types for the files (in {@link #EXTRA_FILES_RES_ID}) to add
     * to the current playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /** A filename, which can be passed as an extra with the {@link #ACTION_LOAD}
    	or the {@link #ACTION_SAVE} Intent. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    /**
     * A long signifying the maximum age (in milliseconds) of an existing playlist,
     * that we will consider 'fresh' (and therefore not in need of refreshing). If
     * not specified, defaults to 24 hours (one day).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * A boolean, used in conjunction with the {@link #ACTION_EXPAND} action,
     * indicating whether the playlist should be saved after being expanded. If
     * the key is not supplied with the Intent, it is assumed to be false. NOTE
     * that for this flag to have any effect, it is also necessary to supply the
     * name of the file to which the playlist will be saved, via the
     * {@link #EXTRA_FILENAME} extra key.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * A string, whose value is the ID of the playlist concerned.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    
    /** A string, whose value is a status name, that is passed as an
     	extra with the 'not loaded' and 'error' broadcasts. */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    
    // broadcast events, which this class sends to any receivers that
    // have registered with the 'global' LocalBroadcastManager
    /** Broadcast that signals that a playlist has been loaded; includes
    	two extras: {@link #EXTRA_PLAYLIST_ID} and {@link #EXTRA_FILENAME}. */
    public static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Broadcast that signals that a playlist has been saved; includes
    	one extra: {@link #EXTRA_FILENAME}. */
    public static final String BROADCAST_PLAYLIST_SAVED =
    		BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Broadcast that signals that no playlist was loaded; includes
	    two extras: {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Broadcast that signals that the current playlist has been expanded;
    	includes one extra: {@link #EXTRA_PLAYLIST_ID}. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast that signals that an error has occurred; this can
     * be sent by any of the methods. This broadcast can include up
     * to three extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME},
     * and/or {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_ERROR =
    		BROADCAST_PREFIX + "ERROR";


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Every change goes through setStatus, so the stored copy matches
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by an ACTION_CANCEL. Nothing here sets it back to false, so it stays
     * true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /** The current playlist, used by the {@link #ACTION_EXPAND} and
    	{@link #ACTION_SAVE} actions. This can be explicitly set via
    	the {@link #setCurrentPlaylist} method; it is also set after
    	a successful {@link #ACTION_LOAD} of an existing playlist. */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast can use it.
     */
    private LocalBroadcastManager broadcastManager;
    

    /**
     * Creates the service, naming its worker thread.
     */
    public Radio97915_PlaylistManager() {
        super(CLASS_SIMPLE_NAME);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it only applies when maxAge >
     * 0). Any playlist the loader reads is therefore accepted, however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Radio97915_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * The reason is left in status. A load that is cancelled without an exception leaves
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);
				
    			if (!loader.isCancelled() && !loader.hasFailed()) {
					long existingPlaylistAge = currentTimeMillis - loader.timestamp;
					
					// A negative age (timestamp in the future) is also stale. For example, with
					// maxAge 86400000 (24 h), an age of 90000000 is STALE and an age of 3600000 is
					// FRESH.
					if (maxAge > 0 &&
							(existingPlaylistAge < 0 ||
							 existingPlaylistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist as
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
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
    
    /**
     * Reads the status saved by setStatus, so other components can query it even while this
     * service is not running. The stored name must match a PlaylistStatus constant, or valueOf
     * throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name and the "STATUS" key must match the ones used by setStatus and
        // saveStatus.
        SharedPreferences stateInfo = context.getSharedPreferences(
        		"com.ixlevan.usaflorida.Radio97915.PlaylistManager",
        		Context.MODE_PRIVATE);
        
        if (stateInfo != null && stateInfo.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(stateInfo.getString("STATUS",
    				PlaylistStatus.UNKNOWN.name()));
        }

    	return status;
    }
    
    public static String getActionPrefix() {
    	return "com.ixlevan.usaflorida.Radio97915.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Radio97915_PlaylistManager.currentPlaylist = playlist;
    }

    
    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
		// Saving goes through loader, so onDestroy sees SAVING and leaves the save running.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Keeps the in-memory field and the shared preferences in step. The static is*() queries read
     * only the preferences.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences stateInfo = getSharedPreferences(
        		"com.ixlevan.usaflorida.Radio97915.PlaylistManager",
        		Context.MODE_PRIVATE);
        	
        if (stateInfo != null) {
        	SharedPreferences.Editor editor = stateInfo.edit();
        		
        	if (editor != null) {
	    		editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a query made right after
				// this sees the new status.
				editor.commit();
        	}
        }
    }

    private void broadcastError(String filename, String playlistID) {
    	Intent broadcastIntent = new Intent();
    	
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever is current, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistID != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs after stopSelf(), for example from ACTION_CANCEL. A load or expansion is cancelled
     * here; a save in progress is not.
     */
    @Override
    public void onDestroy() {
    	// it's OK to stop an attempt to load, but not an attempt to save!
    	if (status != PlaylistStatus.SAVING && loader != null &&
    			(loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * 
     * @param intent the Intent representing the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// Set before the filename is checked, so even an invalid request passes briefly
            	// through LOADING.
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default max age is 86400000 ms = 24 × 60 × 60 × 1000, one day.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			86400000L);

            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                    return;
            	}

            	Playlist playlist = loadPlaylist(filename, maxAge);

            	// If a cancel arrived while loading, the result is dropped and CANCELLED_LOADING
            	// is reported instead of loaded or not loaded.
            	if (!cancelled && (loader == null || !loader.isCancelled()) &&
            			(expander == null || !expander.isCancelled())) {
            		if (playlist == null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // At this point status gives receivers the reason, such as STALE,
	                    // NOT_FOUND or ERROR_LOADING.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

	                    broadcastManager.sendBroadcast(broadcastIntent);

	                    return;
            		}
            		
            		if (playlist != null) {
                    	Intent broadcastIntent = new Intent();
                    	
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    // Stored before broadcasting, so receivers can call getCurrentPlaylist()
	                    // straight away.
	                    currentPlaylist = playlist;
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
	                    		playlist.id);
	                    
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                    
	                    return;
            		}
            	} else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		
            		return;
            	}

                return;
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
	            	Playlist playlist = null;
	            	// Works from a snapshot of the static field, because setCurrentPlaylist can
	            	// change it from another thread.
	            	Playlist oldPlaylist = currentPlaylist;
	            	
	            	if (oldPlaylist != null) {
	            		String oldPlaylistID = oldPlaylist.id;
	            		
		            	// All four array resource ids must be supplied. The default of 0 is not a
		            	// valid resource id, and getStringArray throws Resources.NotFoundException
		            	// for it.
		            	int arrayResIdFiles =
		            			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            	
		            	int arrayResIdTitles =
		            			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		
		            	int arrayResIdDescriptions =
		            			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		
		            	int arrayResIdTrackTypes =
		            			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
		            	String filename = intent.getStringExtra(EXTRA_FILENAME);
		            	// An empty filename disables saving. A null filename still lets the flag
		            	// through, and savePlaylist then reports ERROR_SAVING.
		            	boolean saveAfterExpanding =
		            			!"".equals(filename) &&
		            			intent.getBooleanExtra(
		            					EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
		            	// A cancel that arrived before or during this request stops the expansion
		            	// before any resources are read.
		            	if (cancelled) {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            	
		                    broadcastError(null, oldPlaylist.id);
		                    
		                    return;
	            		} else if (oldPlaylist != null) {
	            			Resources r = getResources();
		            
			            	if (r != null) {
			            		// expand a current playlist
			            		expander = new Playlist.PlaylistExpander(
			            				oldPlaylist.id,
			            				oldPlaylist.name);
			        			
		        				if (expander != null) {
				            		String[] files =
				            				r.getStringArray(arrayResIdFiles);
				            		
				            		String[] titles =
				            				r.getStringArray(arrayResIdTitles);
				            		
				            		String[] descriptions =
				            				r.getStringArray(arrayResIdDescriptions);
				            		
				            		String[] trackTypes =
				            				r.getStringArray(arrayResIdTrackTypes);
				            
		        					// copy some fields 
		        					expander.description = oldPlaylist.description;
		        					expander.author = oldPlaylist.author;
		        					expander.category = oldPlaylist.category;
		        					expander.source = oldPlaylist.source;

				            	    playlist = expander.expand(files, titles,
				            	    		descriptions, trackTypes)
				            	    		.build();
				            	}
			            	}
		    			}
	            	
	            	// Checked after build(), so a cancel during expand discards the result.
	            	if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            
	                    broadcastError(null, oldPlaylistID);
	                    
	            		return;
	            	}
	            	
	            	if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		// AudioService receives the old playlist before currentPlaylist is
	            		// replaced below.
	            		AudioService.onPlaylistExpanded(oldPlaylist);

            			if (playlist != null) {
                        	Intent broadcastIntent = new Intent();
                        	
        	                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        	                // Replaced before broadcasting, so receivers see the expanded
        	                // playlist.
        	                currentPlaylist = playlist;
        	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
        	                		playlist.id);

        	                broadcastManager.sendBroadcast(broadcastIntent);
        	                
            			}

            			// The save happens after the expanded broadcast, so a save failure arrives
            			// as a separate error broadcast.
            			if (saveAfterExpanding) {
		            		savePlaylist(playlist, filename);
		            	}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, oldPlaylistID);
	            	}
	            	
	            	return;
	            }
            	
            	// Reached when there is no current playlist to expand.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                
                return;
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// The cancel itself was applied in onStartCommand. Here the queued intent only
            	// needs to be consumed.
            	return;
            }  
      }
    }
    
    /**
     * Runs on the main thread as soon as an intent arrives. A cancel therefore takes effect
     * immediately, rather than waiting in the queue behind the request it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	
        	if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
	        	// Leads to onDestroy, which cancels any pending or running loader or expander.
	        	stopSelf();
        	}
        }
        
    	// The superclass still queues every intent, including ACTION_CANCEL, for onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
}
