package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results with local broadcasts.
 */
public class Radio97948_PlaylistManager extends IntentService {
    /**
     * The loader, expander and status are volatile because onStartCommand runs on the main thread
     * and onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * This flag is set only by a cancel intent and is never cleared, so every later load or expand
     * in this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Remains valid until the process is killed if a Playlist is loaded
     */
    private static Playlist loadedPlaylist;

    /* Actions handled by the PlaylistManager */

    private static final String ACTION_LOAD_PLAYLIST = getPrefix() +  "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getPrefix() +  "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST = getPrefix() +  "action" +
            ".SAVE";

    private static final String ACTION_CANCEL_PLAYLIST = getPrefix() +  "action" +
            ".CANCEL";


    /* Additional values in an intent passed to one of the actions */

    /**
     * Prefix of the names of the extras
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";

    /**
     * Absolute filename to use or save the playlist
     */
    private static final String FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum age of the playlist to load in milliseconds
     */
    private static final String MAX_AGE_MILLISECS_KEY =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * R.array.* resource IDs
     */
    private static final String FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /* Actions broadcast by the PlaylistManager */

    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";


    /* Additional values in the broadcasts */

    private static final String PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS =
            EXTRA_PREFIX + "extra.STATUS";


    /**
     * Default Maximum age of a playlist in milliseconds -- one day
     */
    private static final long MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000L;


    // Usual constructor
    public Radio97948_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio97948_PlaylistManager");
    }


    /**
     * Creates an intent for loading a Playlist of any age
     */
    static Intent newLoadIntent(Context context, String filename) {
        // This explicit intent targets this service, and onHandleIntent dispatches on its action
        // string.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Radio97948_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Without this extra, a load intent gets the one-day default from MAX_AGE_MILLISECS.
        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L /* no threshold -- any age OK */);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
     * cancelled load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        PlaylistStatus localStatus;
        long now;
        long age;
        Playlist playlist = null;

        // The loader is kept in a field so that a cancel intent on the main thread can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Note the time of this load attempt
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing was loaded
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    /* Check the age of the playlist to see if it is stale or
                     * fresh.  A maxAgeMilliSecs of 0 means any age will do. */
                    age = now - loader.timestamp;
                    // For example, with a one-day limit of 86,400,000 ms, a file stamped
                    // 90,000,000 ms before now is stale. A negative age means the timestamp is
                    // later than the clock, and that is also treated as stale.
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before any broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                localStatus = PlaylistStatus.NOT_FOUND;
                setStatus(localStatus);
            } catch (IOException e) {
                localStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
                setStatus(localStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved from <code>PlaylistManager</code>.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // This stays UNKNOWN until setStatus has written a value at least once.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in writeStatus.
        SharedPreferences prefs =
                context.getSharedPreferences("com.ixlevan.usaflorida.Radio97948.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusStr = null;
            if (prefs.contains("STATUS")) {
                statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name.
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    /**
     * Gets the prefix portion of the names of the actions and broadcasts.
     *
     * @return fully qualified prefix using a package-like format
     */
    public static String getPrefix() {
        // Every action and broadcast name begins with this string, so receivers and callers depend
        // on it staying the same.
        return "com.ixlevan.usaflorida.Radio97948.PlaylistManager.";
    }

    /**
     * Can be called by <code>AudioService</code> to let us know which playlist
     * it has currently loaded.
     *
     * @param playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // The field is static, so it outlives any single service instance. It is the input to the
        // expand and save actions.
        loadedPlaylist = playlist;
    }

    /**
     * Returns the one playlist that has been already loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Determines whether Playlist Manager is in the middle of expanding a
     * playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they work from other components and show the
        // last value written, even after the process has ended.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether Playlist Manager is in the middle of loading a
     * playlist, expanding playlists are considered "loading".
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // SAVING does not count as loading.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether Playlist Manager is in the middle of saving or
     * expanding a playlist.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        Playlist playlist;

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is written before the filename is checked, so it is visible while the load
            // runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
                    MAX_AGE_MILLISECS);

            // A null or empty filename ends the load with ERROR_LOADING and no load attempt.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked after the load, so a result that finishes during a cancel is
            // dropped.
            playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Don't respond with the playlist if the job was cancelled
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent message = new Intent();
                    message.setAction(BROADCAST_PLAYLIST_LOADED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save the playlist locally
                    loadedPlaylist = playlist;
                    message.putExtra(FILENAME, filename);
                    message.putExtra(PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(message);
                }
            }
            else {
                Intent message = new Intent();
                message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                // This status tells why nothing was loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                message.putExtra(STATUS, status.name());
                message.putExtra(FILENAME, filename);
                broadcaster.sendBroadcast(message);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The expand action works on the static loadedPlaylist, not on a file. It needs an
            // earlier load or a call to setLoadedPlaylist.
            playlist = loadedPlaylist;
            final String playlistId;
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            final int DEFAULT_ID = 0;
            int filesID;
            int titlesID;
            int descriptionsID;
            int typesID;
            final String filename;
            boolean save;
            Playlist expandedPlaylist = null;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = playlist.id;
            // Callers must supply all four array resource IDs, because the default of 0 names no
            // resource.
            filesID = intent.getIntExtra(FILES_RES_ID, DEFAULT_ID);
            titlesID = intent.getIntExtra(TITLES_RES_ID, DEFAULT_ID);
            descriptionsID = intent.getIntExtra(DESCRIPTIONS_RES_ID, DEFAULT_ID);
            typesID = intent.getIntExtra(TRACK_TYPES_RES_ID, DEFAULT_ID);
            filename = intent.getStringExtra(FILENAME);
            // A null filename passes this check, and savePlaylist then rejects it with
            // ERROR_SAVING.
            save = (!"".equals(filename))
                    && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                resources = getResources();
                if (resources != null) {
                    // The expander is kept in a field so that a cancel intent can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        files = resources.getStringArray(filesID);
                        titles = resources.getStringArray(titlesID);
                        descriptions = resources.getStringArray(descriptionsID);
                        trackTypes = resources.getStringArray(typesID);
                        // Initialize expanders fields as necessary from
                        // the playlist itself
                        Playlist.PlaylistExpander currentExpander = expander;
                        // The playlist metadata that the constructor does not take is copied over
                        // here.
                        currentExpander.description = playlist.description;
                        currentExpander.author = playlist.author;
                        currentExpander.category = playlist.category;
                        currentExpander.source = playlist.source;
                        expandedPlaylist = currentExpander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // This check runs again after expanding to drop a result that was cancelled during
            // expand.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {

                    Intent message = new Intent();
                    message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save the playlist locally
                    loadedPlaylist = expandedPlaylist;
                    message.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(message);
                }

                if (save) {
                    // Saving runs after the expanded broadcast. The status then moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
                    /* This case uses the playlist currently loaded by the
                     * PlaylistManager.
                     */
            playlist = loadedPlaylist;
            String filename = intent.getStringExtra(FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, so it takes effect while a job is still
        // running on the worker thread.
        if (intent != null  && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            // Cancel the current job
            if (loader != null) {
                // A loader checks this state through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) { expander.cancel(); }
            // Kill the service
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method rejects a null playlist or a null or empty filename with ERROR_SAVING. It
     * replaces the loader field, so a later cancel targets the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist to local storage
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is read by the broadcasts in this process. The persisted copy is read by
     * readStatus from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Notifies any listeners that a playlist has successfully been saved. It
     * includes the full absolute filename of the file system location where the
     * serialized playlist was saved.
     *
     * @param filename The absolute location of the newly-saved file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(message);
    }

    /**
     * Writes the status to shared preferences, where
     * <code>readStatus</code> finds it.
     *
     * @param key
     *            the preference key
     * @param status
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                Radio97948_PlaylistManager.this.getSharedPreferences("com.ixlevan.usaflorida.Radio97948.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Just persist the changes
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers always set the status before calling this, so the broadcast carries the reason
        // for the error.
        message.putExtra(STATUS, status.name());
        if (filename != null) {
            message.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(message);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Create a local broadcaster for informing local objects
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    } // end onCreate

    @Override
    public void onDestroy() {
        // Cancel the current job unless it is saving
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    } // end onDestroy
}
