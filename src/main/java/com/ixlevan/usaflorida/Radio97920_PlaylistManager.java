/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status getters can read the last state
 * from any context. The static currentPlaylist is replaced on a fresh load or a successful expand,
 * and expand and save both read it. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, by raising flags that the worker checks after loading or expanding.
 */
package com.ixlevan.usaflorida;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97920_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent in onStartCommand; volatile because the worker thread in
	 * onHandleIntent reads it.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Kept as fields so onStartCommand and onDestroy can cancel whichever loader or expander is
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so one playlist is shared by every instance of this service in the process.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
    public Radio97920_PlaylistManager() {
        super("Radio97920_PlaylistManager");
    }

    /**
     * With MAX_AGE_MILLISECS set to 0, loadPlaylist skips its age check, so the playlist is
     * accepted however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.LOAD", null, context, Radio97920_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the load finishes and passes the age check; on every other
     * path it returns null, and the reason is left in status. Example: maxAgeMillisecs 86,400,000
     * and a file timestamp two days old give fileAge 172,800,000, so the status becomes STALE. A
     * timestamp in the future gives a negative fileAge, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    	long now = 0;
    	
    	Playlist result = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			
    			// Taken before the load starts, so the age is measured against the moment the load
    			// began.
    			now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// A cancelled or failed load leaves result null; a cancelled one leaves the status at
    			// LOADING, and onHandleIntent then checks the cancel flags.
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    			    if (playlistLoader.hasFailed()) {
    			        setStatus(PlaylistStatus.ERROR_LOADING);
    			    }
    			}
    			else {
    				long fileAge = now - playlistLoader.timestamp;
    				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
    				}
    				else {
    					
    					result = playlistLoader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
    					// AudioService is told before onHandleIntent sets currentPlaylist and
    					// sends PLAYLIST_LOADED.
    					AudioService.onPlaylistLoaded(result);
    				}
    			}
    		}
    		catch (FileNotFoundException e) {
   				setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch (IOException e) {
    			e.printStackTrace();
   				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return result;
    }

    /**
     * Reads the value written by persistStatus. When nothing is stored yet, the result is UNKNOWN.
     * A stored string must name a PlaylistStatus constant, because Enum.valueOf throws for any
     * other name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ixlevan.usaflorida.Radio97920.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usaflorida.Radio97920.PlaylistManager.";
	}
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise status stays SAVING until the save either succeeds or throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
  		if (playlist == null || filename == null || "".equals(filename)) {
  			setStatus(PlaylistStatus.ERROR_SAVING);
  			broadcastError(filename, null);
  		}
 		else {
 			setStatus(PlaylistStatus.SAVING);

 			// Stored in the shared field, but onDestroy leaves it running while status is SAVING.
 			playlistLoader = new Playlist.PlaylistLoader(playlist);
 			if (playlistLoader != null) {
    			try {
					playlistLoader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
    			catch (IOException e) {
					e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
 			}
			
 		}
    }
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // Set here because every broadcast helper uses it, and onCreate always runs before
	    // onStartCommand and onHandleIntent.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {

        // A save in progress is allowed to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
        	if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        		// Stop the load, but only if I'm not saving
        		// a new playlist
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        
        if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
	        	playlistExpander.cancel();
        	}
        }
        
        super.onDestroy();
	    
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

	        String action = intent.getAction();
	        
			// LOADING is recorded before the extras are read, so isLoadingOrExpanding is true for
			// the whole request.
			if ("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
				// Without the extra, a one-day limit applies. createLoadIntent always supplies 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation outranks the load result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelRequested || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						
						Intent playlistLoadedIntent = new Intent();
						
					    playlistLoadedIntent.setAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					    // Set before the broadcast, so a receiver that calls getCurrentPlaylist
					    // gets the new playlist.
					    currentPlaylist = newPlaylist;
					    
					    playlistLoadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
					    playlistLoadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					    
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
					else {
						
						Intent playlistNotLoadedIntent = new Intent();
						
					    playlistNotLoadedIntent.setAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					    // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
					    playlistNotLoadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
					    playlistNotLoadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
					    
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
					
				}
			}
			else if ("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			    
				String playlistId = null;
				// EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist. With
				// none, it ends in ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				
				Playlist newPlaylist = null;
				
				if (playlistToExpand != null) {
					
					playlistId = playlistToExpand.id;

		        	// The four resource IDs default to 0 when an extra is missing, and
		        	// getStringArray is then called with that 0.
		        	int filesResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int descriptionsResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

		        	String playlistName = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
		        	// Only an empty name turns saving off. A missing name still passes this test,
		        	// and savePlaylist then reports ERROR_SAVING.
		        	boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 

		        	// A cancel that arrives before expansion starts ends the request here, without
		        	// building an expander.
		        	if (cancelRequested) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistToExpand.id);
		        		return;
		        	}
		        	else if (playlistToExpand != null) {

						Resources res = getResources();
						if (res != null) {

				        	playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (playlistExpander != null) {
								
						        String[] files = res.getStringArray(filesResId);
						        String[] titles = res.getStringArray(titlesResId);
						        String[] descriptions = res.getStringArray(descriptionsResId);
						        String[] trackTypes = res.getStringArray(trackTypesResId);

						        // These fields are copied from the source playlist so they carry
						        // over into the built playlist.
						        playlistExpander.description = playlistToExpand.description;
						        playlistExpander.category = playlistToExpand.category;
						        playlistExpander.author = playlistToExpand.author;
						        playlistExpander.source = playlistToExpand.source;
						        newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								
							}
							
						}

		        	}
					
					
			    	// Checked first, so a cancelled expander is reported as CANCELLED_EXPANDING
			    	// even if it returned a playlist.
			    	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlistToExpand);

						Intent playlistExpandedIntent = new Intent();
						
					    playlistExpandedIntent.setAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					    currentPlaylist = newPlaylist;
					    
					    playlistExpandedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					    
						broadcastManager.sendBroadcast(playlistExpandedIntent);
	        			
	        			// Saving happens only after PLAYLIST_EXPANDED has been sent, and it moves
	        			// the status on from EXPANDED to SAVING.
	        			if (saveAfterExpanding) {
							savePlaylist(newPlaylist, playlistName);
						}
	        			
					}
					else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	             		broadcastError(null, playlistId);
					}
					
				}
				else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
             		broadcastError(null, playlistId);
				}
				
			}
			else if ("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on valid input. Setting it here as well covers
				// the short gap before that call.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
			
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
	        String action = intent.getAction();
	        
			if ("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// This stops the service, and onDestroy then cancels anything still pending.
				stopSelf();
			}
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored value stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String name, PlaylistStatus newStatus) {
		
        SharedPreferences preferences = getSharedPreferences("com.ixlevan.usaflorida.Radio97920.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, newStatus.name());
				
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
        }
	}

    private void broadcastPlaylistSaved(String filename) {
    
    	Intent playlistSavedIntent = new Intent();
    	
    	playlistSavedIntent.setAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	playlistSavedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
    	
    	broadcastManager.sendBroadcast(playlistSavedIntent);    	
    }

	/**
	 * The STATUS extra carries the current field, so callers call setStatus before this. Filename
	 * and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    
		Intent errorIntent = new Intent();
		
	    errorIntent.setAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.ERROR");
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    errorIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	errorIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
	    }
	    
	    if (playlistId != null) {
	    	errorIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    
		broadcastManager.sendBroadcast(errorIntent);
	    
	}
	
}
