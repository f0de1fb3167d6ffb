/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the loaded playlist from resource string arrays, and saving it. Each
 * step records a PlaylistStatus, both in a volatile field and in a private SharedPreferences file,
 * so the static getStatus helpers can read progress without a service instance. Results go out as
 * local broadcasts. A successful load or expand stores its playlist in the static loadedPlaylist,
 * which EXPAND and SAVE read, so one of these (or setLoadedPlaylist) has to run first. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the current loader or
 * expander; onHandleIntent checks those flags after the work returns.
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

public class Radio97942_PlaylistManager extends IntentService
{
  /**
   * getStatus (from any ContextWrapper) and saveStatus (inside the service) both open this file
   * name, and a single key holds the status.
   */
  private static final String PREFERENCES_NAME = "com.ixlevan.usaflorida.Radio97942.PlaylistManager";
  private static final String PREFERENCES_KEY_STATUS = "STATUS";

  private static final String EXTRA_PLAYLIST_ID = 
                                 "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = 
                                 "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = 
                                 "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";

  /**
   * Called while the ACTION and BROADCAST constants below are initialized, so all of them share
   * this prefix; the EXTRA keys use their own separate literal prefix.
   */
  public static String getActionPrefix()
  {
    return "com.ixlevan.usaflorida.Radio97942.PlaylistManager.";
  }

  public static final String ACTION_CANCEL = 
                              getActionPrefix() + "action.CANCEL";
  public static final String ACTION_LOAD = 
                              getActionPrefix() + "action.LOAD";
  public static final String ACTION_EXPAND = 
                              getActionPrefix() + "action.EXPAND";
  public static final String ACTION_SAVE = 
                              getActionPrefix() + "action.SAVE";

  public static final String BROADCAST_PLAYLIST_LOADED = 
                              getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED   = 
                              getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = 
                              getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = 
                              getActionPrefix() + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED  = 
                              getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String EXTRA_MAX_AGE_MILLISECS = 
                              "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = 
                              "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = 
                              "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = 
                              "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = 
                              "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = 
                              "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The max age of 0L switches off the staleness test in loadPlaylist, so the file is accepted
   * whatever its timestamp; without this extra, onHandleIntent would apply its one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
                          Radio97942_PlaylistManager.ACTION_LOAD,
                          null, 
                          context, 
                          Radio97942_PlaylistManager.class);
    intent.putExtra(Radio97942_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Radio97942_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Returns the current status of the playlist manager.
  // The playlist manager holds a single status that is saved
  // to a SharedPreferences file.
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = 
      context.getSharedPreferences(
        PREFERENCES_NAME,
        MODE_PRIVATE);

    // If no status has ever been written, UNKNOWN is returned.
    if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS))
    {
      String statusName = preferences.getString(PREFERENCES_KEY_STATUS, 
                                           PlaylistStatus.UNKNOWN.name());
      // Enum.valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(statusName);
    }

    return status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || 
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || 
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * Static, so it outlives a service instance and is shared by every caller in the process;
   * broadcastPlaylistLoaded and broadcastPlaylistExpanded write it just before sending.
   */
  private static Playlist loadedPlaylist = null;

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist new_playlist) {
    loadedPlaylist = new_playlist;
  }

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. The loader field serves for both loading and saving.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent; the LOAD and EXPAND branches read it after their work returns.
   */
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcastManager;

  public Radio97942_PlaylistManager() {
    super("Radio97942_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Broadcasts go only to receivers registered inside this app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone, so only loads have their loader marked CANCELLED
    // here; an expander that is pending or running is cancelled either way.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs before the intent joins the worker queue, so a cancel reaches the job
    // now running instead of waiting behind it. The intent is still passed on to super and queued,
    // and onHandleIntent then ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelRequested = true;

      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null)
      {
        expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the filename is checked, so the error branch below overwrites
        // it.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAgeMillisecs = 
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                              86400000L);
        if (filename == null || filename.equals(""))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if loadPlaylist returned a playlist. An expander left over from
          // an earlier expand also counts.
          if (cancelRequested ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (newPlaylist == null)
          {
            // A null result covers NOT_FOUND, STALE and ERROR_LOADING, which loadPlaylist has
            // already stored and which is sent as EXTRA_STATUS.
            broadcastPlaylistNotLoaded(filename);
          }
          else if (newPlaylist != null)
          {
            // broadcastPlaylistLoaded also makes newPlaylist the static loaded playlist.
            broadcastPlaylistLoaded(filename, newPlaylist);
          }
        }
      }

      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist newPlaylist   = null;
        // This local hides the static field for the rest of the EXPAND branch.
        Playlist loadedPlaylist = getLoadedPlaylist();
        String playlistId      = null;
        Resources res          = null;
        boolean savePlaylist   = false;
        String filename        = null;

        // playlistId is still null here, so the error broadcast carries only EXTRA_STATUS.
        if (loadedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else
        {
          String[] files        = null;
          String[] titles       = null;
          String[] descriptions = null;
          String[] tracktypes   = null;

          playlistId = loadedPlaylist.id;
          res        = getResources();

          // A missing resource-id extra reads as 0.
          final int filesResId = 
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = 
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = 
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int tracktypesResId = 
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = 
            intent.getStringExtra(EXTRA_FILENAME);
          // Example: filename "" gives false. A null filename still gives true when the flag is
          // set, because "".equals(null) is false; savePlaylist then rejects null and reports
          // ERROR_SAVING.
          savePlaylist = !"".equals(filename) && 
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                                false);

          if (cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          }
          else if (loadedPlaylist != null && res != null)
          {
            // Stored in the field so that onStartCommand and onDestroy can cancel it while expand
            // runs.
            expander = new Playlist.PlaylistExpander(
                              loadedPlaylist.id, 
                              loadedPlaylist.name);

            if (expander != null)
            {
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              descriptions = res.getStringArray(descriptionsResId);
              tracktypes = res.getStringArray(tracktypesResId);

              // These fields are copied separately because the expander constructor takes only the
              // id and name.
              expander.author = loadedPlaylist.author;
              expander.description = loadedPlaylist.description;
              expander.category = loadedPlaylist.category;
              expander.source = loadedPlaylist.source;
              newPlaylist = 
                expander.
                  expand(files, titles, descriptions, tracktypes).
                  build();
            }
          }
        }

        // Cancellation wins over a built playlist, as in the LOAD branch.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (newPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);

          // Receives the playlist captured before expansion, not newPlaylist.
          AudioService.onPlaylistExpanded(loadedPlaylist);
  
          // After this broadcast the static loaded playlist is the expanded one. Listeners see
          // PLAYLIST_EXPANDED before any PLAYLIST_SAVED or ERROR broadcast from the save.
          broadcastPlaylistExpanded(newPlaylist);

          if (savePlaylist)
          {
            savePlaylist(newPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }

      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever playlist the static field holds; when it is null, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getLoadedPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
	  }

      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
  {
    Playlist playlist = null;

    // A fresh loader replaces the field so that cancel requests and onDestroy reach this load.
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // The time is taken before loading, so age is measured from when the load started.
        long currentTime = System.currentTimeMillis();

        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed()))
        {
          // Example: with the default max age of 86400000 and a timestamp 90000000 ms earlier, age
          // exceeds the limit and the result is STALE with a null playlist. A timestamp in the
          // future gives a negative age, which is also stale. A max age of 0 accepts any age.
          long age         = currentTime - loader.timestamp;
          boolean tooStale = 
            maxAgeMillisecs > 0 &&
            (age < 0 || age > maxAgeMillisecs);
          if (tooStale)
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears only of fresh loads, never of stale or failed ones.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
        {
          // A cancelled load sets no status here; onHandleIntent sees loader.isCancelled and
          // stores CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch has to come before IOException, since FileNotFoundException is its subclass
        // and would otherwise never reach here.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) 
  {
    // Starts as true so that a null playlist, a null or empty filename, or an IOException all end
    // in ERROR_SAVING with one broadcast.
    boolean error = true;

    if (playlist != null && (filename != null && !filename.equals("")))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replacing the loader field means onDestroy sees it; it skips the loader while the status
      // is SAVING, so a save is not marked cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          error = false;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e) 
        {
          e.printStackTrace();
        }
      }
    }

    if (error)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field feeds EXTRA_STATUS in the broadcasts, and the preferences copy feeds the static
   * getStatus helpers; both get the same value.
   */
  private void setStatus(PlaylistStatus new_status)
  {
    status = new_status;
    saveStatus(PREFERENCES_KEY_STATUS, new_status);
  }

  private void saveStatus(String key, PlaylistStatus stat)
  {
    SharedPreferences preferences = 
      getSharedPreferences(
        PREFERENCES_NAME,
        MODE_PRIVATE);

    if (preferences != null)
    {
      SharedPreferences.Editor editor = 
        preferences.edit();
      if (editor != null)
      {
        editor.putString(key, stat.name());
        // commit writes synchronously, so a getStatus call right after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      if (intent != null)
      {
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static field is set before sending, so receivers that call getLoadedPlaylist get
        // this playlist.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
      }
    }
  }

  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent intent = new Intent();
    if (intent != null)
    {
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries whichever of NOT_FOUND, STALE or ERROR_LOADING loadPlaylist stored last.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      if (intent != null)
      {
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
      }
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    if (intent != null)
    {
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * EXTRA_STATUS is always included and tells receivers which operation failed; the filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlist_id)
  {
    Intent intent = new Intent();
    if (intent != null)
    {
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
        intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlist_id != null)
      {
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
      }
      broadcastManager.sendBroadcast(intent);
    }
  }
}
