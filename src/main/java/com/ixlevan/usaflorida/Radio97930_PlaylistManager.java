/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through a PlaylistLoader and may reject it as stale, EXPAND builds a
 * fuller playlist from four string-array resources with a PlaylistExpander, and SAVE writes the
 * shared playlist to a file. The playlist from a successful LOAD or EXPAND is kept in a static
 * field, so a later EXPAND or SAVE and other components can reach it. Every status change is
 * written to private SharedPreferences as well as to a field, which lets the static
 * readStatus-based helpers answer from any context. CANCEL is acted on in onStartCommand on the
 * main thread, ahead of the queue.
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

public class Radio97930_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this instance; volatile because
	 * it is written on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save; volatile so onStartCommand and onDestroy, running on
	 * the main thread, can mark the current one cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Replaced by each EXPAND and cancelled from the main thread in the same way as the loader.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * send it, so it must be set before those broadcasts go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives each service instance; it is the input of EXPAND and SAVE and is
	 * replaced after a successful LOAD or EXPAND.
	 */
	private static Playlist sharedPlaylist;

	public Radio97930_PlaylistManager() {
		super("Radio97930_PlaylistManager");
	}

	  /**
	   * A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started with
	   * this intent accepts a playlist of any age.
	   */
	  static Intent createLoadIntent(Context context, String filename) {
		    Intent intent = new Intent("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.LOAD", null, context, Radio97930_PlaylistManager.class);
		    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		    return intent;
		  }
	  /**
	   * Returns null after a cancel, a failure, a stale playlist or an I/O error. On cancel,
	   * status is left as it was; on failure, it becomes ERROR_LOADING.
	   */
	  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		    loader = new Playlist.PlaylistLoader();
		    Playlist result = null;
		    if (loader != null) {
		      try {
		        // Now is taken before load, so the time spent reading the file does not count
		        // toward the playlist's age.
		        long now = System.currentTimeMillis();

		        loader.load(this, filename);
		        if (loader.isCancelled() || loader.hasFailed()) {
		          if (loader.hasFailed()) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		          }
		          return null;
		        }

		        // A positive maximum age rejects playlists that are too old or dated in the future.
		        long playlistAge = now - loader.timestamp;
		        // With the one-day default of 86400000 ms, a playlist stamped 90000000 ms ago is
		        // over the limit and becomes STALE; one stamped 1000 ms in the future gives an age
		        // of -1000 and is STALE too.
		        if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
		          setStatus(PlaylistStatus.STALE);
		          return null;
		        }

		        result = loader.getPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
		        // AudioService hears of the playlist before onHandleIntent stores it in
		        // sharedPlaylist and broadcasts it.
		        AudioService.onPlaylistLoaded(result);
		      } catch (FileNotFoundException e) {
		        // This catch must come before the one for IOException, its superclass, so that a
		        // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
		        setStatus(PlaylistStatus.NOT_FOUND);
		      } catch (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		      }
		    }

		    return result;
	  }

	static PlaylistStatus readStatus(ContextWrapper context) {
		    PlaylistStatus result = PlaylistStatus.UNKNOWN;
		    // Same preferences file and key that saveStatus writes; when the key is absent the
		    // result stays UNKNOWN.
		    SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaflorida.Radio97930.PlaylistManager", MODE_PRIVATE);
		    if (prefs != null && prefs.contains("STATUS")) {
		      String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		      // valueOf needs an exact constant name, which holds because saveStatus stores
		      // value.name().
		      result = PlaylistStatus.valueOf(statusString);
		    }
		    return result;
		  }

	 /**
	  * Action and broadcast names begin with this prefix; the extra keys use a different prefix,
	  * so they cannot be built from it.
	  */
	 public static String getPrefix() {
			    return "com.ixlevan.usaflorida.Radio97930.PlaylistManager.";
			}
	  static void setSharedPlaylist(Playlist result) {
		    sharedPlaylist = result;
		  }
	  /**
	   * A null playlist, a null or empty filename, or an IOException all fall through to
	   * ERROR_SAVING and an error broadcast; only a completed save reaches SAVED and the saved
	   * broadcast.
	   */
	  private void savePlaylist(Playlist playlist, String filename) {
		    if (playlist != null && filename != null) {
		      if (! "".equals(filename)) {
		        setStatus(PlaylistStatus.SAVING);
		        // Stored in the loader field while status is SAVING, which keeps onDestroy from
		        // cancelling this save.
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
		      }
		    }
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		  }
	      private void setStatus(PlaylistStatus newStatus) {
		    // commit writes synchronously, so readStatus called after this returns sees the new
		    // value.
		    status = newStatus;
		    saveStatus("STATUS", status);
		  }
	      private void broadcastPlaylistSaved(String filename) {
	          Intent intent = new Intent();
	          intent.setAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_SAVED");
	          intent.addCategory(Intent.CATEGORY_DEFAULT);
	          intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
	          localBroadcastManager.sendBroadcast(intent);
		  }
	      private void saveStatus(String key, PlaylistStatus value) {
		    SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaflorida.Radio97930.PlaylistManager", MODE_PRIVATE);
		    if (prefs != null) {
		      SharedPreferences.Editor editor = prefs.edit();
		      if (editor != null) {
		        editor.putString(key, value.name());
		        editor.commit();
		      }
		    }
		  }
	       private void broadcastError(String filename, String playlistId) {
		    Intent intent = new Intent();
		    intent.setAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.ERROR");
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Carries the current status, so every caller sets the error status first.
		    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
		    if (filename != null) {
		      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
		    }
		    if (playlistId != null) {
		      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		    }
		    localBroadcastManager.sendBroadcast(intent);
		  }
	  static Playlist getSharedPlaylist() {
		    return sharedPlaylist;
		  }
	  static boolean isExpanding(ContextWrapper context) {
		    PlaylistStatus s = readStatus(context);
		    return s == PlaylistStatus.EXPANDING;
		  }
	  static boolean isLoading(ContextWrapper context) {
		    PlaylistStatus s = readStatus(context);
		    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
		  }
	  /**
	   * EXPANDING counts as both loading and saving here, so during an expand isLoading and
	   * isSaving are both true.
	   */
	  static boolean isSaving(ContextWrapper context) {
		    PlaylistStatus s = readStatus(context);
		    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
		  }

	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast helper uses this instance, and onHandleIntent runs only after onCreate
	    // has set it.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A running save is left to finish; loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING) {
		    if (loader != null && ( loader.isPending() || loader.isRunning() )) {
    			// Marks the loader cancelled only while it is pending or running, so a finished
    			// load keeps its outcome.
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
		}
		if (expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	  @Override
	  protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	      final String action = intent.getAction();
	      if ("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.LOAD".equals(action)) {
	        // Status becomes LOADING before the filename is checked, so readers see a load in
	        // progress even when it fails at once.
	        setStatus(PlaylistStatus.LOADING);
	        final String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
	        final long defaultMaxAgeMillis = 86400000L;
	        // A missing extra defaults to one day (86400000 ms); createLoadIntent always passes 0
	        // instead.
	        final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMillis);
	        if (filename != null && ! "".equals(filename)) {
				Playlist result = loadPlaylist(filename, maxAgeMillis);
				// A cancel outranks the load result: even a playlist that did load is dropped and
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result != null) {
			          Intent loadedIntent = new Intent();
			          loadedIntent.setAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			          // Stored before the broadcast so receivers calling getSharedPlaylist get
			          // this playlist.
			          sharedPlaylist = result;
			          loadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
			          loadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", result.id);
			          localBroadcastManager.sendBroadcast(loadedIntent);
				} else {
				    Intent notLoadedIntent = new Intent();
			        notLoadedIntent.setAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
			        // still LOADING when the loader was cancelled.
			        notLoadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename);
			        localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
	        } else {
				// A null or empty filename never reaches loadPlaylist.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
	        }

	      } else if ("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.EXPAND".equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);
	        int filesArrayResourceId = 0;
	        int titlesArrayResourceId = 0;
	        int descriptionsArrayResourceId = 0;
	        int trackTypesArrayResourceId = 0;
	        // EXPAND works on whatever LOAD or setSharedPlaylist stored last; with nothing stored
	        // it ends in ERROR_EXPANDING.
	        Playlist playlist = sharedPlaylist;
	        String filename = null;
	        boolean save = false;
	        String playlistId = null;
	        Playlist result = null;
	        if (playlist != null) {
	          playlistId = playlist.id;
	          // Each id defaults to 0, which is not a valid resource id, so all four must be
	          // supplied for getStringArray to succeed.
	          filesArrayResourceId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", 0);
	          titlesArrayResourceId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 0);
	          descriptionsArrayResourceId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	          trackTypesArrayResourceId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	          filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
	          // "".equals(null) is false, so a missing filename still lets save be true;
	          // savePlaylist then reports ERROR_SAVING.
	          save = ! "".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        }
	        if (playlist == null) {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	          return;
	        }
	        if (cancelled) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlist.id);
	          return;
	        } else if (playlist != null) {
	          Resources res = getResources();
	          if (res != null) {
	            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	            String[] filesArray;
	            String[] titlesArray;
	            String[] descriptionsArray;
	            String[] trackTypesArray;
	            if (expander != null) {
	              filesArray = res.getStringArray(filesArrayResourceId);
	              titlesArray = res.getStringArray(titlesArrayResourceId);
	              descriptionsArray = res.getStringArray(descriptionsArrayResourceId);
	              trackTypesArray = res.getStringArray(trackTypesArrayResourceId);
	              // The expander is built from only the id and name, so the remaining metadata is
	              // copied onto it before expand.
	              expander.description = playlist.description;
	              expander.category = playlist.category;
	              expander.source = playlist.source;
	              expander.author = playlist.author;
	              result = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
	            }
	          }
	        }
	        // Cancellation is checked before the result, so a cancelled expander is reported as
	        // CANCELLED_EXPANDING whatever expand returned.
	        if (expander == null || ! expander.isCancelled()) {
	          if (result != null) {
	            setStatus(PlaylistStatus.EXPANDED);
	            AudioService.onPlaylistExpanded(playlist);
				        if (result != null) {

							Intent expandedIntent = new Intent();
					        expandedIntent.setAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast and before saving, so receivers
								// and the save both get the expanded playlist.
								sharedPlaylist = result;
					        expandedIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", result.id);
					        localBroadcastManager.sendBroadcast(expandedIntent);

				        }
	            // Saving happens only after a successful, uncancelled expand.
	            if (save) {
	              savePlaylist(result, filename);
	            }
	          } else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistId);
	          }
	        } else {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlistId);
	        }
	      } else if ("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.SAVE".equals(action)) {
	        setStatus(PlaylistStatus.SAVING);
	        // Saves whatever playlist is shared at this moment; if it is null, savePlaylist
	        // reports ERROR_SAVING.
	        Playlist result = sharedPlaylist;
	        String filename = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
	        savePlaylist(result, filename);
	      } else if ("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.CANCEL".equals(action)) {
	        // cancelling is handled in onStartCommand
	      }
	    }
	  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here on the main thread because onHandleIntent would reach this intent only after
      // the running request finishes.
      if ("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
        	expander.cancel();
        }
  			// stopSelf ends the service, which runs onDestroy.
  			stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }


}
