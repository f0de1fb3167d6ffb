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
 * An IntentService that asynchronously loads, expands and saves the current
 * playlist, using a Playlist.PlaylistLoader and a Playlist.PlaylistExpander.
 * Loading and expanding can be cancelled while in progress.
 *
 * @see IntentService
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */

public class Radio97950_PlaylistManager extends IntentService
{
    private static final String TAG = "Radio97950_PlaylistManager";
    /**
     * Extras use EXTRA_PREFIX, which lacks the Radio97950 segment of PREFIX, so extra names cannot
     * be built from getPrefix().
     */
    private static final String PREFIX = "com.ixlevan.usaflorida.Radio97950.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";
    /**
     * The status is stored by name in these preferences so that activities can read it through
     * getStatus() without a service instance.
     */
    private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97950.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Prefix used in the names of intent actions and broadcasts.
     */
    public static String getPrefix()
    {
        return PREFIX;
    }

    // Intent actions
    private static final String ACTION_LOAD     = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL   = PREFIX + "action.CANCEL";
    
    // Intent extra names
    private static final String EXTRA_FILENAME          = EXTRA_PREFIX +
                                                          "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX +
                                                          "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX +
                                                          "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                                                          EXTRA_PREFIX +
                                                  "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                                                          EXTRA_PREFIX +
                                                  "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS  =
                                                          EXTRA_PREFIX +
                                                  "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID        =
                                                          EXTRA_PREFIX +
                                                  "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX +
                                                  "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                                                          EXTRA_PREFIX +
                                                  "extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_LOADED =
                                                          PREFIX +
                                                  "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
                                                          PREFIX +
                                                  "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
                                                          PREFIX +
                                                  "broadcast.PLAYLIST_SAVED";
    /**
     * An intent action used to broadcast that we weren't able to load a
     * playlist.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                         PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
                                                          PREFIX +
                                                  "broadcast.ERROR";
    /**
     * This is set in onCreate(), which runs before any intent is handled, so every broadcast below
     * can rely on it.
     */
    private LocalBroadcastManager broadcastManager;
        
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The loader used to load or save the current playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander used to expand the current playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether loading or expanding has been explicitly cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The current status (cached). The static method getStatus() should be
     * used to get the stored status.
     * 
     * @see getStatus()
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * As required by Android docs for a Service, an empty constructor;
     * the super implementation is called with the name of the worker thread.
     */
    public Radio97950_PlaylistManager()
    {
        // TAG becomes the name of the IntentService worker thread.
        super(TAG);
    }

    /**
     * Create an intent suitable for passing to startService, in order to
     * perform an asynchronous load of a playlist from a file.
     * 
     * @param context       The context.
     * @param filename      The filename to load.
     * 
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context,
            Radio97950_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so loads started from this intent are never
        // reported STALE. Without this extra, the one-day default in onHandleIntent applies.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /**
     * Loads the playlist from the given file. A max age of zero or less
     * disables the age check.
     * 
     * @return The playlist, or null if it is stale or could not be loaded.
     * 
     * @see onHandleIntent()
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Null is returned on cancel, on error, on a missing file and on a stale playlist; the
        // status tells these cases apart.
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // now is sampled before reading, so the time spent loading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was cancelled, the status is left unchanged and null is returned; an
                // error flagged without throwing gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;

                    // Example: with a max of 86400000 ms and a timestamp 90000000 ms before now,
                    // age > max gives STALE. A timestamp in the future makes age negative, which
                    // also counts as stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Updates the cached status and stores it in the shared preferences.
     * 
     * @param newStatus  The new status to set.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The cached field is updated first; broadcastError() reads it for its EXTRA_STATUS.
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    /**
     * Returns the current status of loading/processing.
     * 
     * @param activity  The wrapping context.
     * 
     * @return The current status.
     */
    static PlaylistStatus getStatus(ContextWrapper activity)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME,
                                                     Context.MODE_PRIVATE);
        
        // A missing key means nothing has been stored yet, so the result is UNKNOWN.
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            String value = prefs.getString(STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, so renaming constants breaks reading persisted values.
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }
    
    /**
     * Helper method to update SharedPreferences with the supplied status value.
     * 
     * @param key   The key to associate the value with.
     * @param value The value to associate with the key.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =  getSharedPreferences(PREFS_NAME,
                                                     Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus() call made right after sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }
    /**
     * Set the current playlist.
     * 
     * @param playlist The playlist to set as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Retrieve the current playlist.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns whether an asynchronous playlist expansion is in progress.
     * 
     * @param activity  The wrapping context.
     * 
     * @return True if asynchronous expansion, false otherwise.
     */
    static boolean isExpanding(ContextWrapper activity)
    {
        // This reads the persisted status, not the cached field, so it works from any context.
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns whether a file load is in progress, or an asynchronous playlist
     * expansion.
     * 
     * @param activity  The wrapping context.
     * 
     * @return True if asynchronous load or expansion, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity)
    {
        PlaylistStatus status = getStatus(activity);
        
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns whether a file save is in progress, or an asynchronous playlist
     * expansion.
     * 
     * @param activity  The wrapping context.
     * 
     * @return True if asynchronous save or expansion, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper activity)
    {
        PlaylistStatus status = getStatus(activity);
        
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /*
     * From the docs: "Called by the system when the service is first created.
     * Do not call this method directly." This implementation of onCreate
     * sets up access to a LocalBroadcastManager.
     * 
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Broadcasts go only to receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * From the docs: The system calls this method when the service is no longer
     * used and is being destroyed. Our implementation stops the loader and
     * expander, if they are still busy.
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // don't stop the loader if saving
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
        {
            // A running read or write is cancelled only when the status is not SAVING.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending expansion is cancelled as well as a running one.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /*
     * From the docs: The IntentService calls this method from the default
     * worker thread with the intent that started the service. When this method
     * returns, IntentService stops the service, as appropriate.
     * 
     * Handles the load, expand, save and cancel actions.
     * 
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is validated; an invalid filename
                // overwrites it straight away.
                setStatus(PlaylistStatus.LOADING);
                // When EXTRA_MAX_AGE_MILLISECS is absent the default is 86400000 ms, which is 24 ×
                // 60 × 60 × 1000. Intents from createLoadIntent carry 0 and skip the age check.
                final String filename =
                                    intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(
                                                 EXTRA_MAX_AGE_MILLISECS,
                                                 86400000L);

                // A null or empty filename gives ERROR_LOADING. A null filename is left out of the
                // error broadcast.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist result = loadPlaylist(filename,
                                                         maxAgeMilliSecs);

                    // Any cancel flag wins over the result, even when loading completed. The
                    // loaded playlist is then dropped and currentPlaylist is not changed.
                    if (cancelled
                          || (loader != null &&
                              loader.isCancelled())
                          || (expander != null &&
                              expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                         broadcastError(filename, null);
                    }
                    else
                    {
                        if (result == null)
                        {
                            final Intent broadcastIntent = new Intent();

                            // The status extra lets receivers tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                                     status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            if (result != null)
                            {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist() see the new playlist.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result
                                                                             .id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist() cannot swap
                // the playlist mid-expansion.
                final Playlist playlist = currentPlaylist;
                
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistID = playlist.id;
                    // All four resource IDs are required. A missing extra yields 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving here. A null filename passes this check,
                    // but savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This catches a cancel that arrived before the expansion started; a cancel
                    // during expansion is caught by the expander check below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        
                        if (resources != null)
                        {
                            // The expander takes the id and title; the remaining metadata is
                            // copied onto it before expand() runs.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.name);
                            if (expander != null)
                            {
                                final String[] files =
                                                 resources.getStringArray(filesResID);      
                                final String[] titles =
                                                 resources.getStringArray(titlesResID);      
                                final String[] descriptions =
                                                 resources.getStringArray(descriptionsResID);      
                                final String[] trackTypes =
                                                 resources.getStringArray(trackTypesResID);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.source = playlist.source;
                                expandedPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported even if
                    // build() returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        // EXPANDED is persisted before AudioService is notified and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // first give the playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving after the broadcast moves the status on to SAVED or ERROR_SAVING,
                        // so EXPANDED does not persist.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // This saves whatever currentPlaylist holds at this moment; if it is null, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Saves through a new PlaylistLoader stored in the loader field, so a cancel reaches it. A
     * null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving;
        
        if (playlist == null || filename == null || "".equals(filename))
        {
            errorSaving = true;
        }
        else
        {
            errorSaving = false;
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is set only when save() returned without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        }
        if (errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcast an error, with the current status, to registered clients.
     * 
     * @param filename      The filename related to the error, or null.
     * @param playlistID    The playlist id related to the error, or
     *                          null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        // EXTRA_STATUS comes from the cached field, so callers set the status before calling this.
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /*
     * From the docs: The system calls this method when another component, such
     * as an activity, requests that the service be started, by calling
     * startService().
     * 
     * Only the cancel command is handled here; it stops the loader and
     * expander and then the service.
     * 
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent runs on the worker thread, so a cancel
        // takes effect during a long load or expansion. The shared fields are volatile for that
        // reason.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // cancelled stays set for the rest of this service instance's life.
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf() ends the service, so onDestroy() runs and intents still queued behind the
            // current one are not handled.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return(super.onStartCommand(intent, flags, startId));
    }
}
