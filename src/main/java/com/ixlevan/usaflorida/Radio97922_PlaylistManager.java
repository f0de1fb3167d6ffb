/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. The current playlist lives in
 * the static loadedPlaylist: LOAD sets it, EXPAND reads it and replaces it with the expanded
 * result, and SAVE writes it out, so EXPAND and SAVE depend on an earlier successful LOAD or
 * setLoadedPlaylist. Every phase is recorded in the volatile status field and committed to private
 * shared preferences, so other components can poll it through readStatus and its helpers. CANCEL
 * is caught in onStartCommand on the main thread, where it sets a flag, cancels any live loader or
 * expander and stops the service.
 */
package com.ixlevan.usaflorida;

import static com.ixlevan.usaflorida.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97922_PlaylistManager extends IntentService {
  /**
   * The name passed to super names the worker thread that runs onHandleIntent.
   */
  public Radio97922_PlaylistManager() {
    super("Radio97922_PlaylistManager");
  }

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread; broadcastError and the not-loaded broadcast copy its name so receivers learn why
   * a request failed.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  /**
   * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks
   * it before expanding.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the loader for both loading and saving, so CANCEL and onDestroy can cancel whichever is
   * running.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private static Playlist loadedPlaylist;

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return "com.ixlevan.usaflorida.Radio97922.PlaylistManager.";
  }

  /**
   * The max age of 0 makes loadPlaylist accept a file of any age, because it treats any value <= 0
   * as no limit; a LOAD intent without this extra falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    return new Intent("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.LOAD", null, context,
                      Radio97922_PlaylistManager.class)
      .putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", filename)
      .putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  }

  @Override public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored before the filename is checked, so pollers see the request from the
        // moment it starts.
        setStatus(LOADING);

        Playlist playlist = null;

        final String file = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
        final long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                         86400000L);   // one day

        if (file == null || file.equals("")) {
          setStatus(ERROR_LOADING);
          broadcastError(file, null);
          return;
        }
        playlist = loadPlaylist(file, maxAgeMillisecs);

        // The result is dropped if cancellation came from any of three places: the service flag,
        // the loader, or an expander left from an earlier EXPAND; a successfully loaded playlist
        // is then reported as CANCELLED_LOADING.
        if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                          (playlistExpander == null || !playlistExpander.isCancelled())) {
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent()
                .setAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT);

              // loadedPlaylist is replaced before the broadcast goes out, so a PLAYLIST_LOADED
              // receiver can fetch the new playlist through getLoadedPlaylist.
              loadedPlaylist = playlist;
              broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);
              broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else {
            // Here loadPlaylist returned null without cancellation, so status is NOT_FOUND,
            // ERROR_LOADING or STALE, and the STATUS extra tells receivers which one.
            Intent broadcast = new Intent()
              .setAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
              .addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else {
          setStatus(CANCELLED_LOADING);
          broadcastError(file, null);
        }
      } else if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(EXPANDING);

        Playlist playlist    = null;
        // Reads the static field once, so the rest of the expansion uses one reference even if
        // another thread replaces it.
        Playlist loaded      = loadedPlaylist;

        if (loaded == null) {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = loaded.id;
        final int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
        // All four resource ids must be supplied; a missing extra yields 0, which getStringArray
        // cannot resolve.
        filesResourceId        = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", 0);
        titlesResourceId       = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 0);
        descriptionsResourceId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        trackTypesResourceId   = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        final String file      = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
        // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename; a null filename passes
        // this test, but savePlaylist then rejects it with ERROR_SAVING.
        final boolean save     = !"".equals(file) &&
                intent.getBooleanExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // A CANCEL that arrived before this intent stops the expansion before any resources are
        // read; the error carries the playlist id rather than a filename.
        if (cancelled) {
          setStatus(CANCELLED_EXPANDING);
          broadcastError(null, loaded.id);
          return;
        }
        else if (loaded != null) {
          Resources resources = getResources();

          if (resources != null) {
            // The expander starts from the loaded playlist's id and name and is given its other
            // metadata; expand takes the four parallel arrays, and build produces a new Playlist.
            playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.name);

            if (playlistExpander != null) {
              String[] files      = resources.getStringArray(filesResourceId);
              String[] titles     = resources.getStringArray(titlesResourceId);
              String[] descs      = resources.getStringArray(descriptionsResourceId);
              String[] trackTypes = resources.getStringArray(trackTypesResourceId);

              playlistExpander.description = loaded.description;
              playlistExpander.source   = loaded.source;
              playlistExpander.category = loaded.category;
              playlistExpander.author   = loaded.author;
              playlist = playlistExpander.expand(files, titles, descs, trackTypes).build();
            }
          }
        }
        // The expander is published in a volatile field, so a CANCEL on the main thread can cancel
        // it during expand; that is detected here before the result is used.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          setStatus(EXPANDED);
          // AudioService receives the playlist as it was before expansion, because loadedPlaylist
          // is replaced only below.
          AudioService.onPlaylistExpanded(loaded);

          if (playlist != null) {
            Intent broadcast = new Intent()
              .setAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
              .addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;
            broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // The save runs after the EXPANDED broadcast, so receivers see the expansion before
          // SAVED or ERROR_SAVING.
          if (save) savePlaylist(playlist, file);
        }
        else {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(SAVING);

        // SAVE writes whatever the last LOAD or EXPAND stored; if nothing is stored, savePlaylist
        // reports ERROR_SAVING.
        Playlist playlist = loadedPlaylist;
        final String file = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist, file);
      } else if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Rejects a null playlist or a missing filename, then wraps the playlist in a new loader,
   * publishes it so a cancel can reach it, and writes the file; success broadcasts PLAYLIST_SAVED,
   * and an IOException broadcasts an error with ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String file) {
    if (playlist == null || file == null || "".equals(file)) {
      setStatus(ERROR_SAVING);
      broadcastError(file, null);
      return;
    }
    setStatus(SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);

    if (playlistLoader != null) try {
      playlistLoader.save(this, file);
      setStatus(SAVED);
      broadcastPlaylistSaved(file);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(ERROR_SAVING);
      broadcastError(file, null);
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so CANCEL takes
   * effect while an earlier LOAD or EXPAND is still running; the CANCEL intent is still handed to
   * super.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          // The loader is cancelled by setting its state directly, while the expander goes through
          // cancel().
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();   // Stop immediately and ditch the intents queued to do all this
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override public void onDestroy() {
    // A running load is cancelled on destroy unless status is SAVING, so a save in progress is
    // left to finish.
    if (status != SAVING && playlistLoader != null &&
       (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the file is young
   * enough; otherwise it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) try {
      // now is taken before the load, so the age is measured from when the load started.
      long now = System.currentTimeMillis();

      playlistLoader.load(this, file);

      if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        long age = now - playlistLoader.timestamp;

        // With maxAgeMillisecs 86400000 and a timestamp 3600000 ms before now, age is 3600000 and
        // the playlist is fresh; a timestamp in the future gives a negative age and counts as
        // stale.
        if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
          Playlist playlist = playlistLoader.getPlaylist(this);

          setStatus(FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        else {
          // A stale playlist is not returned, so onHandleIntent sends PLAYLIST_NOT_LOADED with
          // status STALE.
          status = STALE;
          saveStatus("STATUS", status);
        }
      }
      else if (playlistLoader.hasFailed()) {
        setStatus(ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      // This catch must stay before the IOException one because FileNotFoundException is a
      // subclass of it; it gives a missing file its own status.
      setStatus(NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(ERROR_LOADING);
    }
    // If the loader was cancelled, null is returned and the status is left unchanged.
    return null;
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String name, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(
            "com.ixlevan.usaflorida.Radio97922.PlaylistManager", MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(name, value.name());
        // commit writes synchronously, so the new status is visible to readStatus before the
        // broadcast that follows is sent.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last value
   * written by saveStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
            "com.ixlevan.usaflorida.Radio97922.PlaylistManager", MODE_PRIVATE);

    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus loadStatus = readStatus(context);

    return loadStatus == LOADING || loadStatus == EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, because an expansion can end in a save.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus saveStatus = readStatus(context);

    return saveStatus == SAVING || saveStatus == EXPANDING;
  }

  private void broadcastPlaylistSaved(String file) {
    Intent broadcast = new Intent()
      .setAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_SAVED")
      .addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * STATUS is always attached, while FILENAME and PLAYLIST_ID are attached only when non-null;
   * LOAD failures pass a filename and EXPAND failures pass an id.
   */
  private void broadcastError(String file, String playlistId) {
    Intent broadcast = new Intent()
      .setAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.ERROR")
      .addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
    if (file != null) broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);
    if (playlistId != null) broadcast.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }
}
