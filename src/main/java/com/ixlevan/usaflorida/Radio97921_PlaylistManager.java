/*
 * Runs playlist load, expand and save requests as queued intents on a background worker and
 * reports each outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents, and onHandleIntent handles them one at a time. A load stores its result in
 * the static loadedPlaylist, which later expand and save requests read. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static status helpers can read
 * progress from any component. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the running loader or expander through volatile fields.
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

public class Radio97921_PlaylistManager extends IntentService
{
    /**
     * Loader for the current load or save, replaced for each operation. It is read from the main
     * thread by onStartCommand and onDestroy so they can cancel it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander for the current expand request, cancelled the same way as the loader from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent. It starts false with each new service instance and is checked by
     * load and expand before they report results.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, so
     * it must be set before they send.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so it outlives the service instance. A load stores its result here, and later expand
     * and save requests, possibly handled by a new instance, read it.
     */
    private static Playlist loadedPlaylist;

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
        // maxAge is above zero. Without this extra, onHandleIntent falls back to one day (86400000
        // ms).
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97921_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }

    public Radio97921_PlaylistManager()
    {
        super("Radio97921_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null if the read is cancelled or fails, if the playlist is stale, if the file is
     * missing, or on an I/O error. A cancelled read leaves the status at whatever the caller set,
     * which is LOADING for load intents; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // The loader is put in the shared field before the read starts, so a cancel intent or
        // onDestroy can mark it cancelled mid-read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from when the request began
                // rather than when the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                    // which exceeds maxAge and yields STALE. A timestamp in the future gives a
                    // negative age and is treated as stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // Only this branch notifies the audio service, and it does so before the
                        // caller checks for cancellation and broadcasts.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Hand the freshly loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else
                    playlist = null;
                // Checked outside the success branch, so a failed read always ends at
                // ERROR_LOADING even though the first branch already set the result to null.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else
        {
            playlist = null;
        }

        return (playlist);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted status rather than the instance field, so it answers from any
        // component whether or not the service is running. The value is whatever was last written,
        // possibly by an earlier run.
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The stored value must be an exact enum
     * name, because valueOf throws IllegalArgumentException for anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return (status);
    }

    public static String getPrefix()
    {
        return(PREFIX);
    }
    
    static Playlist getLoadedPlaylist()
    {
        return(loadedPlaylist);
    }

    /**
     * Replaces the shared playlist that subsequent expand and save requests operate on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Radio97921_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename reports ERROR_SAVING. broadcastError leaves
        // out a null filename, and it never gets a playlist id from here.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            // SAVING is set before the loader exists, because onDestroy skips cancelling while the
            // status is SAVING; this lets the write finish.
            setStatus(PlaylistStatus.SAVING);
            // The loader is built from the given playlist and also stored in the shared field, so
            // a cancel intent during the save marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this manager, and onHandleIntent runs only after onCreate has
        // set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // Runs on the main thread when the service stops. An unfinished load is marked cancelled
        // and an unfinished expansion is cancelled, but a save in progress is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Load the specified playlist.

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist older than one day is treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over the result. A playlist that finished loading just
                    // before a cancel still reports CANCELLED_LOADING and is not stored in
                    // loadedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);                    
                        broadcastError(filename, null);
                    } else if (playlist != null)
                    {
                        // All okay.
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, which carries only the
                            // filename and id, so receivers fetch the playlist through
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else
                    {
                        // Not valid, but acknowledge anyway.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else
                {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {

                // Expand the loaded Playlist (if any).

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // This local shadows the static field, and later reads in this branch use it,
                // including the audio service notification.
                Playlist loadedPlaylist = getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    // That's all we need to know about the loadedPlaylist for broadcasting results. 
                    String loadedExtraPlaylistId = loadedPlaylist.id;

                    // Any resource id missing from the intent defaults to 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is only read for a filename other than "". A missing filename
                    // extra is null, which passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(expandedPlaylistFilename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion started skips the resource work
                    // entirely and reports the loaded playlist's id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander gets the id and name at construction and the other
                            // attributes copied below, so the expanded playlist keeps the loaded
                            // playlist's metadata.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                            if (expander != null)
                            {
                                String[] filesArray = resources.getStringArray(filesResourceId);
                                String[] titlesArray = resources.getStringArray(titlesResourceId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesResourceId);

                                // Copy the remaining playlist attributes to the expander.

                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                expander.source = loadedPlaylist.source;

                                expandedPlaylist = expander.expand(filesArray, titlesArray,
                                    descriptionsArray, trackTypeArray).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from onStartCommand().

                    if (expander != null && expander.isCancelled())
                    {
                        // Checked after expand returns, because a cancel from onStartCommand can
                        // arrive while it runs; cancellation then overrides any built result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedExtraPlaylistId);
                    } else if (expandedPlaylist != null)
                    {
                        // All okay. 
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know the playlist has been expanded.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // Send a broadcast that the expanded Playlist is now ready.
                            Intent expandedPlaylistLoadedIntent = new Intent();
                            expandedPlaylistLoadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers calling getLoadedPlaylist get the expanded version. The
                            // audio service above was given the playlist as it was before
                            // expansion.
                            setLoadedPlaylist(expandedPlaylist);
                            expandedPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedPlaylistLoadedIntent);
                        }

                        // The save runs synchronously on this worker and sends its own SAVED or
                        // error broadcast after the expanded broadcast.
                        if (saveAfterExpanding)
                        {
                            // Optionally save the expanded Playlist as well.

                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedExtraPlaylistId);
                    }
                } else
                {
                    // No playlist has been loaded, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // Save the loaded Playlist (if any) to the specified filename. 
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expansion left in the shared field.
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread while onHandleIntent may still be busy on
                // the worker, so these flags are how the running operation learns of the cancel.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The intent is still handed to IntentService, which queues it for onHandleIntent like any
        // other.
        return (super.onStartCommand(intent, flags, startId));
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field and the preference are updated together, so in-process broadcasts and status
        // checks from other components agree.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(name, status.name()); // Use name(), DO NOT use toString() - that would break things!
                // commit writes synchronously, so the status is stored before the next broadcast
                // or status query.
                editor.commit();
            }
        }
    }

    // Broadcasts the current status as an error
    private void broadcastError(String filename, String playlistId)
    {
        Intent expandedPlaylistLoadedIntent = new Intent();
        expandedPlaylistLoadedIntent.setAction(ACTION_ERROR);
        expandedPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, and the error broadcast reports that value.
        expandedPlaylistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            expandedPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            expandedPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(expandedPlaylistLoadedIntent);
    }

    // Broadcasts that the playlist was saved
    private void broadcastPlaylistSaved(String filename)
    {
        Intent expandedPlaylistLoadedIntent = new Intent();
        expandedPlaylistLoadedIntent.setAction(ACTION_PLAYLIST_SAVED);
        expandedPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandedPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(expandedPlaylistLoadedIntent);
    }

    /**
     * Base for every action name; getPrefix exposes it to other components.
     */
    private static final String PREFIX = "com.ixlevan.usaflorida.Radio97921.PlaylistManager.";

    // Intent actions
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    // Extras and broadcast fields
    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.extra.";
    /**
     * Extra keys use their own base string, separate from PREFIX, so senders must use these
     * constants rather than building keys from getPrefix.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // SharedPreferences
    public static final String PREFS = "com.ixlevan.usaflorida.Radio97921.PlaylistManager";
}
