/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome by local broadcast. The one current playlist lives in a static
 * field shared with callers: LOAD fills it from a file, EXPAND replaces it with a playlist built
 * from string-array resources and may then save it, and SAVE writes it to a file. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so the static helpers can
 * read it from any context. CANCEL is acted on in onStartCommand on the main thread, which flags
 * cancellation and cancels the active loader or expander while the worker is still busy.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97961_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97961.PlaylistManager.";
	/**
	 * The private preferences file holding the persisted status under the key STATUS.
	 */
	private static final String PREFS_FILENAME = "com.ixlevan.usaflorida.Radio97961.PlaylistManager";
	
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // broadcast actions
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for failed or cancelled requests; it carries EXTRA_STATUS and, when known, the filename
     * or playlist id.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Sent when a load returns no playlist without being cancelled; EXTRA_STATUS holds the status
     * that loadPlaylist set.
     */
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // playlist extras
    public static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read by EXPAND; when true, the expanded playlist is saved to EXTRA_FILENAME in the same
     * request.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // loader extras
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // expanding extras
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These resource-id extras default to 0 when absent, and each id is passed straight to
     * getStringArray.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // persisting status
    private static final String STATUS = "STATUS";
    
    /**
     * Set in onCreate; all results go through this app-local broadcaster.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because CANCEL writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save on the worker, and read from the main thread by
     * onStartCommand and onDestroy to cancel it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * The status from the last setStatus call; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is read and written through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Radio97961_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Radio97961_PlaylistManager");
    }

    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
     * max age is above zero.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Radio97961_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load it no matter how stale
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
     * Returns UNKNOWN when nothing has been stored; setStatus always stores an enum name(), so
     * valueOf gets a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains(STATUS))
    			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well as loading.
     */
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a readStatus right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	persistStatus(STATUS, status);
    }
    
    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString(key, status.name());
        		editor.commit();
        	}
        }    	
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
	    Intent intent = new Intent();
	    intent.setAction(PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);    	
    }    

    /**
     * The status extra comes from the field, so each caller calls setStatus before this.
     */
    private void broadcastError(String filename, String playlistId)
    {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    
	    broadcaster.sendBroadcast(intent);    	
    }    

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService runs onCreate before delivering any intent, so the broadcaster exists
        // before onHandleIntent uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish when the service is destroyed; only a pending
        // or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        	loader.state = PlaylistLoader.LoaderState.CANCELLED; // try to cancel the load in progress
    	
    	// An expansion in progress is cancelled when the service is destroyed.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel(); // try to cancel the expander.expand(...) call in progress if we are unloading
        
    	super.onDestroy();
    }
    
    /*
     * Can (currently) only be called from a single worker thread, in calling order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// A null intent does nothing and sends no broadcast.
    	if (intent != null)
    	{
	        String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra the limit is one day; createLoadIntent sends 0, which disables
	            // the limit.
	            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
	            // A null or empty filename skips loading and ends in ERROR_LOADING with an error
	            // broadcast.
	            if (filename != null && !"".equals(filename))
	            {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		            // After a cancel, the result is discarded even if a playlist came back, and
		            // the status becomes CANCELLED_LOADING.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		            {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            	return;
		            }
		            if (playlist != null)
		            {
		            	if (playlist != null)
			            {
		              	    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(PLAYLIST_LOADED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    // currentPlaylist is set before the broadcast, so receivers calling
		                    // getCurrentPlaylist see the new playlist.
		                    currentPlaylist = playlist;

		                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcaster.sendBroadcast(broadcastIntent);    	
			            }
		            }
		            else
		            {
	              	    // Status is whatever loadPlaylist set last: STALE, NOT_FOUND or
	              	    // ERROR_LOADING.
	              	    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The receiver tells STALE, NOT_FOUND and ERROR_LOADING apart by this
	                    // extra.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcaster.sendBroadcast(broadcastIntent);    	
		            }
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        } 
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	            // EXPAND works on whatever an earlier LOAD or setCurrentPlaylist left; a null
	            // playlist ends in ERROR_EXPANDING.
	            Playlist playlist = currentPlaylist; // could be null
	            if (playlist != null)
	            {
		            final String playlistId = (playlist == null) ? null : playlist.id;
		            boolean saveAfterExpanding = false;
		        	Playlist expandedPlaylist = null;
		        	
		        	// Each id is passed to getStringArray, which throws
		        	// Resources.NotFoundException for an id it cannot find, such as the default 0.
		        	int filesResourcesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME); // target for saving after expanding
		        	// The save flag is read only when the filename is not the empty string.
		        	if (!"".equals(filename))
		        	{
		        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	}
		            
		            // A cancel that arrives before expansion starts skips the resource reads and
		            // the expansion.
		            if (cancelled)
		            {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist != null ? playlist.id : null);
		            	return;
		            }
		            else if (playlist != null)
		            {
		                Resources res = getResources();
		                if (res != null)
		                {
		                	// The expander is kept in a field so that onStartCommand and onDestroy
		                	// can cancel it during expand.
		                	expander = new PlaylistExpander(playlist.id, playlist.name);
		                	if (expander != null)
		                	{
				                String[] files = res.getStringArray(filesResourcesId);
				                String[] titles = res.getStringArray(titlesResourceId);
				                String[] descriptions = res.getStringArray(descriptionsResourceId);
				                String[] trackTypes = res.getStringArray(trackTypesResourceId);
				                // The expanded playlist keeps the source playlist's description,
				                // category, author and source.
				                expander.description = playlist.description;
				                expander.category = playlist.category;
				                expander.author = playlist.author;
				                expander.source = playlist.source;
			                    // expandedPlaylist stays null if the resources or the expander are
			                    // unavailable, which leads to ERROR_EXPANDING.
			                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
		                }
		            }
		            
		            // Cancellation is checked first, so a cancelled expansion is discarded even if
		            // it built a playlist.
		            if (expander != null && expander.isCancelled())
		            {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist != null ? playlist.id : null);
		                return;
		            }
		            else if (expandedPlaylist != null)
		            {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		// AudioService receives the playlist from before expansion, not
		        		// expandedPlaylist.
		        		AudioService.onPlaylistExpanded(playlist);	            

			            if (expandedPlaylist != null)
			            {
		              	    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    // currentPlaylist is replaced before the broadcast, so receivers see
		                    // the expanded playlist.
		                    currentPlaylist = expandedPlaylist;
		                    
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    broadcaster.sendBroadcast(broadcastIntent);    	
			            }

			            // Saving runs in the same worker call, so the status goes EXPANDED, then
			            // SAVING, then SAVED or ERROR_SAVING.
			            if (saveAfterExpanding)
			            	savePlaylist(expandedPlaylist, filename);
		        	}
		            else
		            {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
	        } 
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING, and it rejects a
	        	// null playlist or an empty filename.
	        	setStatus(PlaylistStatus.SAVING);
	            Playlist playlist = currentPlaylist; // could be null
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);
	        } 
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// handled in onStartCommand()
	        }
    	}
    }
    
    /*
     * Can be called from main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
            String action = intent.getAction();
            // CANCEL is acted on here because IntentService queues intents, so onHandleIntent
            // would see it only after earlier requests finish.
            if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    	        if (loader != null)
    	        	loader.state = PlaylistLoader.LoaderState.CANCELLED; // try to cancel loader
    	        if (expander != null)
    	        	expander.cancel(); // try to cancel expander
    	        // super.onStartCommand still queues this CANCEL intent; onHandleIntent ignores it.
    	        stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null when loading is cancelled, fails, is stale or throws; the status set tells
     * which, except cancel, which leaves it LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
	        try
	        {
	        	// The time is taken before loading, so the age is measured from when the request
	        	// started.
	        	long currentTimeMillisecs = System.currentTimeMillis();
	        	
	            loader.load(this, filename);
	            
	            if (loader.hasFailed())
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            if (loader.isCancelled() || loader.hasFailed())
	            	return null;
	            
	            // For example, a timestamp 2 days old gives an age of 172800000 ms, which is more
	            // than the one-day default, so the result is STALE.
	            long ageMillisecs = currentTimeMillisecs - loader.timestamp;
	            
	            // A negative age, meaning a timestamp later than now, is also treated as stale;
	            // with maxAgeMillisecs of 0 nothing is stale.
	            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
	            {
	            	setStatus(PlaylistStatus.STALE);
	            	return null;
	            }
	
	        	// FRESH is set only after the age check passes and the loader returns the
	        	// playlist.
	        	playlist = loader.getPlaylist(this);
	        	setStatus(PlaylistStatus.FRESH);
	        	AudioService.onPlaylistLoaded(playlist);
	        }
	        catch(FileNotFoundException e)
	        {
				// A missing file gets NOT_FOUND, which is kept apart from other I/O failures
				// marked ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
	        }
			catch(IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
    		// The saving loader replaces the field, and because the status is SAVING, onDestroy
    		// does not cancel it.
    		loader = new PlaylistLoader(playlist);
    		if (loader != null)
    		{
    	        try
    	        {
    	            loader.save(this, filename);
    	    		setStatus(PlaylistStatus.SAVED);
    	        	broadcastPlaylistSaved(filename);
					return;
    	        }
    	        catch(IOException e)
    	        {
    	        	e.printStackTrace();
    	        }
    		}
        }
        
    	// fell through
		setStatus(PlaylistStatus.ERROR_SAVING);
    	// Reached on invalid input or an IOException; the error broadcast carries the filename
    	// when it is not null.
    	broadcastError(filename, null);
    }
}
