/*
 * Runs playlist work (loading a cached file, expanding a playlist from string-array resources,
 * saving to a file) on the IntentService worker thread, one queued intent at a time. Results go
 * out as local broadcasts. Each step's status is persisted to SharedPreferences through setStatus,
 * so other components can query it with readStatus and the is… helpers without binding to the
 * service. The last loaded or expanded playlist is kept in a static field that ACTION_EXPAND and
 * ACTION_SAVE read, so a load or setCurrentPlaylist must happen before those actions can succeed.
 * Cancel intents are intercepted in onStartCommand on the main thread and flag the loader, the
 * expander and the cancelled field, which the worker checks.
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

// for background operations on playlists
public class Radio97936_PlaylistManager extends IntentService{
	private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97936.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PREFIX = "com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
		
    /**
     * Preference file and key that hold the persisted status as an enum name; readStatus and
     * saveStatusToPrefs must use the same pair.
     */
    private static final String PLAYLISTMANAGER_PREFS = "com.ixlevan.usaflorida.Radio97936.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

    private LocalBroadcastManager mBroadcastManager;

	/**
	 * In-memory copy of the last status set. It is volatile because onDestroy and onStartCommand
	 * read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives; it is replaced only after a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker by onHandleIntent and
	 * expandPlaylist.
	 */
	private volatile boolean cancelled;
		
    public Radio97936_PlaylistManager() {
        super("Radio97936_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only compares ages when
     * maxAgeMillis > 0, so a cached file of any age is accepted.
     */
    static Intent createLoadIntent(Context cp, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, cp, Radio97936_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
    
    //loads the cached playlist file; if maxAgeMillis is positive and the file is older, it is reported as stale
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) 
    		return playlist;
		// Stays ERROR_LOADING for a reported loader failure or a general IOException; only a
		// FileNotFoundException replaces it with NOT_FOUND.
		PlaylistStatus errStatus = PlaylistStatus.ERROR_LOADING; //default
    	try {
			long now = System.currentTimeMillis();
        	loader.load(this, filename);
			// A cancelled load returns null without setting a status, so the status stays
			// LOADING as the caller set it.
			if (!loader.isCancelled()) {
				if (!loader.hasFailed()) {
					// For example, with maxAgeMillis 86,400,000 and a file written two days ago,
					// age is 172,800,000, so the load ends as STALE and returns null. A negative
					// age, meaning the timestamp is in the future, is also treated as stale.
					long age = now - loader.timestamp; //how many milliseconds the file is old
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {//old or absurd age
						errStatus = PlaylistStatus.STALE; //but not an error, needs updating
						setStatus(errStatus);
						return playlist;
					}
					playlist = loader.getPlaylist(this); //attempt to use it
					setStatus(PlaylistStatus.FRESH);
		        	// AudioService hears of the playlist here, before onHandleIntent sends the
		        	// loaded broadcast.
		        	AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(errStatus);
				}
			}
			return playlist;
		} catch (FileNotFoundException fe) {
			errStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	setStatus(errStatus); //error
    	return playlist;
    }
    
    /**
     * Returns UNKNOWN when the key is absent. Any stored string is passed to
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
     * constant; saveStatusToPrefs only writes enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper cp) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cp.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
        	String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
	 * broadcast. A successful save ends as SAVED and sends the saved broadcast, and an IOException
	 * takes the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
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
		setStatus(PlaylistStatus.ERROR_SAVING); //if we don't return earlier
		broadcastError(filename, null);
	}
    
   /**
    * Updates the field and the preference together, so in-service checks and readStatus callers
    * see the same value.
    */
   private void setStatus(PlaylistStatus s) {
    	status = s; //update state
    	saveStatusToPrefs(STATUS_PREF, status); //now persist it
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
     * commit writes synchronously; callers here run on the worker thread except none that block
     * the main thread in the shown paths.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
            	prefsEditor.putString(key, status.name());
				prefsEditor.commit();
            }
        }
    }
    
    /**
     * The error broadcast carries the current status name, so receivers can tell a cancellation
     * from a failure. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
       	Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		mBroadcastManager.sendBroadcast(i);
    }

    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override 
    public void onCreate() {
    	super.onCreate();
        // The broadcast manager must exist before any broadcast; onCreate runs before
        // onStartCommand and onHandleIntent, so every send path sees it set.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override 
    public void onDestroy() {
    	// A loader running during SAVING is left alone, so shutdown does not cut a save short. A
    	// pending or running load and any pending or running expansion are cancelled.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && 
    				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default of 86,400,000 ms (24 hours) applies;
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000); //24 hours default
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
		    		playlist = loadPlaylist(filename, maxAgeMillis);
                	// If the cancelled field, the loader or the expander is marked cancelled, the
                	// outcome is CANCELLED_LOADING and an error broadcast, even when loadPlaylist
                	// produced a playlist.
                	if (!cancelled && 
               		   	(((loader == null) || !loader.isCancelled())) &&
               		   	(((expander == null) || !expander.isCancelled()))) {
                   		if (playlist != null) { //set the current playlist and broadcast results
                   			if (playlist != null) {
                               	Intent loadedIntent = new Intent();
                               	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                               	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                               	// currentPlaylist changes only on this success path, so a stale or
                               	// failed load keeps the previous playlist available.
                               	currentPlaylist = playlist;
                               	loadedIntent.putExtra(EXTRA_FILENAME, filename);
                               	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            	mBroadcastManager.sendBroadcast(loadedIntent);
                           	}
						}
						else { // couldn't get a playlist of any kind
                   			Intent intentMsg = new Intent();
                   			intentMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                   			intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
                   			// Carries the status loadPlaylist set, such as STALE or
                   			// ERROR_LOADING.
                   			intentMsg.putExtra(EXTRA_STATUS, status.name());
                   			intentMsg.putExtra(EXTRA_FILENAME, filename);
        					mBroadcastManager.sendBroadcast(intentMsg);
                   		}
                	}
                	else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                }
                else {
            		// A null or empty filename skips loading entirely.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion always works on the static current playlist; with none set, the result
                // is ERROR_EXPANDING with no id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist smPlaylist = currentPlaylist;
                if (smPlaylist != null) {
                	String smPlaylistID = smPlaylist.id;
                	Playlist playlist = expandPlaylist(smPlaylist, intent);
                	// expandPlaylist already set CANCELLED_EXPANDING and sent the error broadcast
                	// when the cancelled field was set; returning here avoids a second broadcast.
                	if (status == PlaylistStatus.CANCELLED_EXPANDING)
                		return;
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, smPlaylistID);
					}
                	else if (playlist != null) {
            			// AudioService receives the original smaller playlist, while
            			// currentPlaylist becomes the expanded one that is broadcast and
            			// optionally saved.
            			setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(smPlaylist);
                   		if (playlist != null) {
	                   		Intent expandedIntent = new Intent();
	                   		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                   		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                   		currentPlaylist = playlist;
	                   		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastManager.sendBroadcast(expandedIntent);
						}
               	    	boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
               	    	// A null filename passes this check, and savePlaylist then reports
               	    	// ERROR_SAVING.
               	    	if (save && !"".equals(filename))
               	    		savePlaylist(playlist, filename);
                	}
                	else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, smPlaylistID);
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // takes its error path.
                setStatus(PlaylistStatus.SAVING);
               	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Each resource id defaults to 0 when its extra is missing, and 0 is not a valid resource id,
	 * so getStringArray would throw Resources.NotFoundException. The four arrays are passed to the
	 * expander in the order files, titles, descriptions, track types.
	 */
	private Playlist expandPlaylist(Playlist smPlaylist, Intent intent) {
		Playlist largePlaylist = null;
        int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int tracktypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        // The caller passes a non-null playlist, which this branch needs because it reads
        // smPlaylist.id before the null check below.
        if (cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	broadcastError(null, smPlaylist.id);
        }
        else if (smPlaylist != null) {
        	Resources resources = getResources();
        	if (resources == null) 
        		return largePlaylist;
        	expander = new Playlist.PlaylistExpander(smPlaylist.id,
                	smPlaylist.name);
			if (expander != null) {
				String[] audioFiles = resources.getStringArray(filesResID);
				String[] audioTitles = resources.getStringArray(titlesResID);
				String[] audioDescriptions = resources.getStringArray(descsResID);
				String[] audioTrackTypes = resources.getStringArray(tracktypesResID);
				// The expanded playlist inherits its descriptive metadata from the smaller one,
				// while its id and name were given to the constructor.
				expander.description = smPlaylist.description;
				expander.author = smPlaylist.author;
				expander.category = smPlaylist.category;
				expander.source = smPlaylist.source;
				largePlaylist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).
								build(); 
			}
		}
        return largePlaylist;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which cancels a pending or running loader unless a save
			// is under way.
			stopSelf(); //explicit request to stop
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
