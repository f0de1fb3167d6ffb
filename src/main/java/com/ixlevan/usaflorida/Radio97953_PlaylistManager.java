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
 * IntentService to load, expand and save playlists.
 */
public class Radio97953_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it only on success,
     * and SAVE writes whatever it holds when the intent runs.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Set it only through setStatus so the stored copy stays in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, on the main thread, and nothing in this class clears it. Once
     * set, every later LOAD or EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    // For sending broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Radio97953_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio97953_PlaylistManager");
    }

    /**
     * This creates an Intent to load some saved playlist.
     *
     * @param context  initiating context
     * @param filename the name of the file to load
     * @return the newly created intent.
     */
    @SuppressWarnings("javadoc")
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(ACTION_LOAD, null, context, Radio97953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without
        // this extra gets the 24 hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError puts the current status into the intent, so setStatus must run before
            // it.
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        try {
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            // Sanity check that playlistLoader is not null.
            if (playlistLoader == null) {
                return;
            }

            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. On cancel
     * the status is left as it was, which is LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maximumAge) {
        long startTime, age;
        Playlist playlist;

        playlistLoader = new Playlist.PlaylistLoader();

        // Sanity check that playlistLoader is not null.
        if (playlistLoader == null) {
            return (null);
        }

        try {
            // The age is measured against the start of the load, so a slow read does not count
            // against the playlist.
            startTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // Return null below, as soon as possible, if the playlist loader was cancelled or failed.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return (null);
            }

            // For example, a start of 1,000,000 ms and a stored timestamp of 900,000 ms give an
            // age of 100,000 ms, which is fresh under the 86,400,000 ms default. A timestamp later
            // than the start gives a negative age.
            age = startTime - playlistLoader.timestamp;

            /*
             * If desired, check the playlist age to see how old it is. A negative age
             * also counts as stale.
             */
            if ((maximumAge > 0) && ((age < 0) || (age > maximumAge))) {
                setStatus(PlaylistStatus.STALE);
                return (null);
            }

            // Get the playlist itself.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Save a reference to the playlist. There may be other components which need it.
            AudioService.onPlaylistLoaded(playlist);

            return (playlist);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the IOException one.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return (null);
    }

    /**
     * The status goes both to the field, for this instance's broadcasts, and to SharedPreferences,
     * for the static is… queries that other components call.
     */
    private void setStatus(PlaylistStatus which) {
        status = which;
        saveStatus(PLAYLIST_MANAGER_PREF_STATUS, which);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs;

        prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a getStoredStatus call made after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Return the playlist status for the playlist.
     *
     * @param context context for the SharedPreferences service
     * @return the playlist status obtained from SharedPreferences
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored string no longer names a constant, for example after one is renamed.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return (status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always attached. The filename and playlist ID are attached only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent;

        intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Return the prefix used for the actions of this service.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return (PLAYLIST_MANAGER_ACTIONPREFIX);
    }

    /**
     * Set the reference to the current playlist.
     *
     * @param playlist the playlist to use
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Return a reference to the current loaded playlist.
     *
     * @return the current playlist
     */
    static Playlist getLoadedPlaylist() {
        return (loadedPlaylist);
    }

    /**
     * Return a flag indicating whether or not the playlist is still expanding.
     *
     * @param context the current context
     * @return true if the playlist is still expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, not a running instance, so the answer stays EXPANDING
        // until some later setStatus overwrites it.
        PlaylistStatus status;

        status = getStoredStatus(context);
        if (status == PlaylistStatus.EXPANDING) return (true);

        return (false);
    }

    /**
     * Return a flag indicating whether or not a playlist is loading or expanding.
     *
     * @param context the current context
     * @return true if the playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStoredStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return (true);
        }
        return (false);
    }

    /**
     * Return a flag indicating whether or not a playlist is saving or expanding.
     *
     * @param context the current context
     * @return true if the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStoredStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return (true);
        }
        return (false);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Cancel the playlist loader, if one is running.
         */
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        /*
         * If the playlist expander is running, cancel it.
         */
        if (playlistExpander != null) {
            if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        // A null intent carries no action, so there is nothing to do.
        if (intent == null) return;

        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist playlist;
            String filename;
            long maximumAge;

            // LOADING is stored before validation, so even a bad request passes through LOADING.
            setStatus(PlaylistStatus.LOADING);
            /*
             * Get the filename and the maximum age. The default age is
             * 24 hours - 86400000 milliseconds.
             */
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the extra absent the default is 24 hours. createLoadIntent passes 0, which
            // disables the age check.
            maximumAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Attempt to the get the playlist information
            playlist = loadPlaylist(filename, maximumAge);

            /*
             * If loading or expanding was cancelled, report it and return.
             */
            if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                    || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                // A cancel overrides whatever loadPlaylist produced, even a successful load. In
                // that case loadedPlaylist is not updated.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            /*
             * Any errors are recorded with setStatus() in the call to loadPlaylist.
             */
            if (playlist != null) {
                // Save the reference to the loaded playlist for subsequent requests
                if (playlist != null) {
                    Intent broadcastIntent;

                    // Announce the loaded playlist.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The field is set before sending, so receivers calling getLoadedPlaylist see
                    // the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent;

                broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            String oldPlaylistID, filename;
            Playlist currentPlaylist, newPlaylist;
            int filesResID, titlesResID, descriptionsResID, typesResID;
            boolean saveAfterExpanded;

            // Stored at once so isExpanding and isLoadingOrExpanding report true during the whole
            // expansion.
            setStatus(PlaylistStatus.EXPANDING);
            currentPlaylist = loadedPlaylist;

            // Make sure we can work with the loaded playlist, first.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Start off by saving the old playlist ID before expanding. It will come in handy.
            oldPlaylistID = currentPlaylist.id;

            // Get the resource IDs for the files, titles, descriptions and types arrays.
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // A missing resource ID extra defaults to 0, and getStringArray throws
            // Resources.NotFoundException for it. All four IDs are required.
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving. A null filename with the flag set still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            saveAfterExpanded = !"".equals(filename) && (intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false));

            /*
             * Figure out whether or not to expand the playlist. A cancellation is reported
             * here and leaves the playlist unexpanded.
             */
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                newPlaylist = null;
                return;

            } else if (currentPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    String[] files, titles, descriptions, types;

                    // Get the resources associated with the resource IDs passed in.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (playlistExpander != null) {
                        files = resources.getStringArray(filesResID);
                        titles = resources.getStringArray(titlesResID);
                        descriptions = resources.getStringArray(descriptionsResID);
                        types = resources.getStringArray(typesResID);
                        // The header fields are copied from the current playlist so the expanded
                        // one keeps them.
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.category = currentPlaylist.category;
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.source = currentPlaylist.source;

                        // Expand the playlist
                        newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();

                    } else {
                        newPlaylist = null;
                    }

                } else {
                    newPlaylist = null;
                }

            } else {
                newPlaylist = null;
            }

            // In case a cancellation was called for during expansion.
            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                // A cancel during expansion discards the result, and loadedPlaylist keeps the
                // unexpanded playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistID);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                /*
                 * Tell AudioService to keep its resources up to date with what is displayed here.
                 */
                AudioService.onPlaylistExpanded(currentPlaylist);

                // Save the reference to the loaded playlist for subsequent requests
                if (newPlaylist != null) {
                    Intent broadcastIntent;

                    // Announce the expanded playlist.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending so receivers read the expanded playlist.
                    loadedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Save the expanded playlist if asked to
                if (saveAfterExpanded) {
                    // This moves the status through SAVING to SAVED or ERROR_SAVING, so the final
                    // stored status is not EXPANDED.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistID);
            }

        } else if (ACTION_SAVE.equals(action)) {
            String filename;
            Playlist playlist;

            // savePlaylist sets SAVING again. A null loadedPlaylist or a missing filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            playlist = loadedPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            /*
             * Nothing to do here; cancellation is handled in onStartCommand().
             */
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion that is already running on the worker. The queued CANCEL intent then does
        // nothing in onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }

        // The super call queues the intent, CANCEL included, for onHandleIntent.
        return (super.onStartCommand(intent, flags, startId));
    }

    /*
     * Definitions
     */
    private static final String PLAYLIST_MANAGER_ACTIONPREFIX = "com.ixlevan.usaflorida.Radio97953.PlaylistManager.";
    /**
     * The preferences file that holds the status under PLAYLIST_MANAGER_PREF_STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ixlevan.usaflorida.Radio97953.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

    /**
     * Use this action when calling startService to load some saved playlist.
     * The filename is mandatory.
     */
    static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTIONPREFIX + "action.LOAD";

    /**
     * Use this action when calling startService to expand the current playlist.
     */
    static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTIONPREFIX + "action.EXPAND";

    /**
     * Use this action when calling startService to save the current playlist.
     */
    static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTIONPREFIX + "action.SAVE";

    /**
     * Use this action when calling startService for an attempt to cancel a long running load or
     * expansion.
     */
    static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTIONPREFIX + "action.CANCEL";

    /**
     * This extra name holds the maximum allowed age for a playlist identified by
     * EXTRA_FILENAME. For this intent,
     *
     * com.ixlevan.usaflorida.Radio97953.PlaylistManager.action.LOAD
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This extra name specifies a filename for loading a playlist. It can also be used
     * for the action to save the playlist.
     */
    static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";

    /**
     * This extra name holds the playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This extra holds the Resources ID for the files array, used with ACTION_EXPAND.
     */
    static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";

    /**
     * This extra holds the Resources ID for the titles array.
     * See notes on EXTRA_FILES_RES_ID for details.
     */
    static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * This extra holds the Resources ID for the descriptions array.
     * See notes on EXTRA_FILES_RES_ID for details.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * This extra holds the Resources ID for the types array.
     * See notes on EXTRA_FILES_RES_ID for details.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This extra indicates whether or not to save a newly expanded playlist after expansion.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This extra name holds the status of the current playlist.
     */
    static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

    /**
     * Use this action when listening for broadcasts of a playlist load. The returned extras
     * will have the playlist ID.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Use this action when listening for broadcasts of a playlist load that was UNSUCCESSFUL.
     */
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Use this action when listening for broadcasts of playlist expansions. The returned extras
     * will have the playlist ID.
     */
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Use this action when listening for broadcasts of a successfully saved playlist.
     */
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Use this action when listening for any kind of general error broadcasts
     */
    static final String ACTION_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTIONPREFIX + "broadcast.ERROR";
}
