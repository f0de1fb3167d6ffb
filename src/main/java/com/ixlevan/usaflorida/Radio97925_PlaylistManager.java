/*
 * Loads, expands and saves playlists on the IntentService worker thread, records progress as a
 * PlaylistStatus in shared preferences and reports results through local broadcasts.
 * onHandleIntent branches on the action. LOAD reads a file through PlaylistLoader and checks its
 * age. EXPAND builds a larger playlist from string-array resources plus the current playlist's
 * metadata, and may save it afterwards. SAVE writes the current playlist. Successful loads and
 * expansions replace a static current playlist that other components read through
 * getCurrentPlaylist. Cancel requests are acted on in onStartCommand on the main thread, which
 * sets a volatile flag and cancels whichever loader or expander is active.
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
import com.ixlevan.usaflorida.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97925_PlaylistManager extends IntentService {
  
  /**
   * Action strings select the branch taken in onHandleIntent.
   */
  private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.action.EXPAND";

  private static final String FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
  private static final String MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
  private static final String PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
  private static final String SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Preference key under which setStatus persists the status name.
   */
  private static final String STATUS = "STATUS";
  /**
   * Serves both as the preferences file name and, with a trailing dot, as the prefix returned by
   * getActionPrefix.
   */
  private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97925.PlaylistManager";
  
  private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = "com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.ERROR";

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * only onStartCommand sets it and nothing here clears it.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the status that setStatus mirrors to preferences; broadcastError sends its
   * current value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistExpander playlistExpander;
  
  /**
   * Static, so every instance and caller shares it; a broadcast's receivers can read it because it
   * is assigned before LOADED or EXPANDED is sent.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Builds an intent that loads the given playlist file without an age limit.
   */
  static Intent createLoadIntent(Context context, final String filename) {
	// A maximum age of 0 switches off the age check, because loadPlaylist only compares ages when
	// maxAge is positive; without this extra onHandleIntent would default to one day.
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio97925_PlaylistManager.class);
	intent.putExtra(FILENAME, filename);
	intent.putExtra(MAX_AGE_MILLISECS, 0L);
	return intent;
  }
  
  /**
   * Returns a playlist only when the load succeeded and passed the age check; every other outcome
   * returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
	Playlist playlist = null;
	playlistLoader = new PlaylistLoader();
	if (playlistLoader != null) {
	  try {
	    final long now = System.currentTimeMillis();
	    playlistLoader.load(this, filename);
	    // If the loader was cancelled without throwing, the status set by the caller stays as it
	    // is and null is returned; if it failed, the status becomes ERROR_LOADING.
	    if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	      final long lastModifiedMillis = playlistLoader.timestamp;
	      final long millisecondsBehind = now - lastModifiedMillis;
		  // With maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms before now, the gap
		  // exceeds maxAge, so the status becomes STALE and null is returned; a timestamp in the
		  // future gives a negative gap and is also treated as stale.
		  if ((maxAge > 0) && ((millisecondsBehind < 0) || (millisecondsBehind > maxAge))) {
			// Playlist is too old to use:
			setStatus(PlaylistStatus.STALE);
		  } else {
  		    playlist = playlistLoader.getPlaylist(this);
  		    setStatus(PlaylistStatus.FRESH);
  		    // AudioService is told before onHandleIntent sends the LOADED broadcast.
  		    AudioService.onPlaylistLoaded(playlist);
  		  }
	    } else if (playlistLoader.hasFailed()) {
	      setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	  } catch (FileNotFoundException fnfe) {
	    setStatus(PlaylistStatus.NOT_FOUND);
 	  } catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
      }
	}
	return playlist;
  }
  
  /**
   * Reads the persisted status, so any context can query progress without a service instance; a
   * missing key yields UNKNOWN, and Enum.valueOf throws IllegalArgumentException for a stored name
   * that is not a constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (prefs != null) {
	  if (prefs.contains(Radio97925_PlaylistManager.STATUS)) {
	    status = PlaylistStatus.valueOf(prefs.getString(Radio97925_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
	  }
	}
    return status;
  }
  
  public Radio97925_PlaylistManager() {
	// Names the worker thread on which IntentService runs onHandleIntent.
	super("Radio97925_PlaylistManager");
  }
  
  public static String getActionPrefix() {
	return PREFS_NAME + ".";
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
	currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
	return currentPlaylist;
  }
  
  /**
   * Assigned in onCreate; every broadcast helper relies on it being set.
   */
  private LocalBroadcastManager broadcaster;
	
  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
   * broadcast, as does an IOException; only a completed save reaches SAVED and the saved
   * broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
	if (playlist != null && filename != null && (!"".equals(filename))) {
	  setStatus(PlaylistStatus.SAVING);
	  playlistLoader = new PlaylistLoader(playlist);
	  if (playlistLoader == null) {
		return;
	  }
	  try {
        playlistLoader.save(this, filename);
 	    setStatus(PlaylistStatus.SAVED);
  	    broadcastPlaylistSaved(filename);
  	    return;
	  } catch (IOException ioe) {
		ioe.printStackTrace();
	  }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
  }
  
	// some generic helper methods
  private void setStatus(PlaylistStatus status) {
    // Updates both the field and preferences, so the static queries in other components see the
    // same status.
    this.status = status;
	saveStatus(STATUS, status);
  }
  
  private void broadcastPlaylistSaved(final String filename) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus value) {
	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	 if (prefs != null) {
	   SharedPreferences.Editor editor = prefs.edit();
	   if (editor != null) {
	     editor.putString(key, value.name());
	     // commit writes synchronously, so the new status is stored before the following broadcast
	     // is sent.
	     editor.commit();
	   }
	 }
  }
  
  /**
   * Receivers learn the kind of failure from EXTRA_STATUS; filename and playlist id are attached
   * only when known.
   */
  private void broadcastError(final String filename, final String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context) {
	return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expansion
   * can end in a save.
   */
  static boolean isLoading(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
	super.onCreate();
    // Must be set before any intent is handled, since every branch of onHandleIntent ends in a
    // broadcast.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
	// A loader is left running while SAVING so an in-progress save is not cut off; otherwise a
	// pending or running loader is marked cancelled, and the expander is cancelled regardless of
	// status.
	if (status != PlaylistStatus.SAVING) {
	  if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    playlistLoader.state = LoaderState.CANCELLED;
	  }
	}	
	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
	super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	  String action = intent.getAction();
	  if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(FILENAME);
		// When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms, computed as an int
		// and widened to long.
		final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
		
	    if(filename == null || ("".equals(filename))) {
	      setStatus(PlaylistStatus.ERROR_LOADING);
	      broadcastError(filename, null);
	    } else {	  
		  final Playlist tmpPlaylist = loadPlaylist(filename, maxAgeMillis);
		  // Any of three signals marks the load as cancelled: the service flag, a cancelled
		  // loader, or an expander left cancelled by an earlier expansion in this instance.
		  if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
		    if (tmpPlaylist != null) {
			  if (tmpPlaylist != null) {
				final Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = tmpPlaylist;
				resultIntent.putExtra(FILENAME, filename);
				resultIntent.putExtra(PLAYLIST_ID, tmpPlaylist.id);
				broadcaster.sendBroadcast(resultIntent);
			  }
		    } else {
 	          final Intent resultIntent = new Intent();
	          resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	          // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	          // It is FRESH if getPlaylist returned null.
	          resultIntent.putExtra(EXTRA_STATUS, status.name());
	          resultIntent.putExtra(FILENAME, filename);
	          broadcaster.sendBroadcast(resultIntent);
		    }
		  } else {
	        setStatus(PlaylistStatus.CANCELLED_LOADING);
	        broadcastError(filename, null);
	      }
	    }	
	  } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// The source is read into a local once, so a concurrent setCurrentPlaylist cannot change
		// it partway through.
		final Playlist sourcePlaylist = currentPlaylist;
		if (sourcePlaylist != null) {
	      String playlistId = sourcePlaylist.id;
		
	      // A missing extra yields 0, which is not a valid resource id for getStringArray.
	      final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
	      final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
	      final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);  
	      final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	      
	      final String filename = intent.getStringExtra(FILENAME); // for saving
	      // A null filename passes this test, so a requested save then reaches savePlaylist and
	      // ends in ERROR_SAVING.
	      final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
		
	      Playlist tmpPlaylist = null;
	      // A cancel that arrived before expansion starts reports CANCELLED_EXPANDING and returns
	      // without building anything.
	      if (cancelled) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        broadcastError(null, sourcePlaylist.id);
	        return;
	      } else
		    if (sourcePlaylist != null) {
		      Resources resources = getResources();
		      if (resources != null) {
		        playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		        if (playlistExpander != null) {
 		          String[] fileNames = resources.getStringArray(filesResId);
			      String[] titleNames = resources.getStringArray(titlesResId);
			      String[] descriptions = resources.getStringArray(descriptionsResId);
			      String[] trackTypes = resources.getStringArray(trackTypesResId);
		        
			      // Metadata is copied from the source so the expanded playlist keeps its
			      // category, author, description and source.
			      playlistExpander.category = sourcePlaylist.category;
			      playlistExpander.author = sourcePlaylist.author;
			      playlistExpander.description = sourcePlaylist.description;
				  playlistExpander.source = sourcePlaylist.source;
				  tmpPlaylist = playlistExpander.expand(fileNames, titleNames, descriptions, trackTypes).build();
		        }
		      }
		    }
		  // Cancellation is checked before the result, so a playlist from a cancelled expander is
		  // never published.
		  if (playlistExpander != null && playlistExpander.isCancelled()) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlistId);
		  } else if (tmpPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService receives the source playlist, while the expanded one goes into
			// currentPlaylist and the broadcast.
			AudioService.onPlaylistExpanded(sourcePlaylist);
			if (tmpPlaylist != null) {				
			  Intent resultIntent = new Intent();
			  resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  currentPlaylist = tmpPlaylist;
			  resultIntent.putExtra(PLAYLIST_ID, tmpPlaylist.id);
			  broadcaster.sendBroadcast(resultIntent);
			}
			
			// Saving happens after the EXPANDED broadcast, so the status moves on to SAVING and
			// then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
			  savePlaylist(tmpPlaylist, filename);
		    }
		  } else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistId);
		  }
		} else {
		  // No current playlist exists to expand, so the error carries neither filename nor id.
		  setStatus(PlaylistStatus.ERROR_EXPANDING);
		  broadcastError(null, null);
		}
      } else if(ACTION_SAVE.equals(action)) {
    	// If currentPlaylist is null, savePlaylist moves this straight to ERROR_SAVING.
    	setStatus(PlaylistStatus.SAVING);
	    final String filename = intent.getStringExtra(FILENAME);
	    savePlaylist(currentPlaylist, filename);
	  } else if(ACTION_CANCEL.equals(action)) {
	    // cancelling is handled in onStartCommand
	  }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	// onStartCommand runs on the main thread as the intent arrives, so cancelling takes effect
	// while a queued job is still running; the CANCEL intent is still passed to super and reaches
	// onHandleIntent, which does nothing with it.
	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
	  if (playlistLoader != null) {
      	playlistLoader.state = LoaderState.CANCELLED;
	  }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats the loader and expander
      // cancellation.
      stopSelf();
	}
    return super.onStartCommand(intent, flags, startId);
  }
}
