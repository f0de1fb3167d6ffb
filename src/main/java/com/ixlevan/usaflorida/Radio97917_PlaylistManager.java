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
 * A background service that loads, expands and saves playlists.
 *
 * Reports its progress through local broadcasts and informs AudioService
 * when a playlist has been loaded or expanded.
 */
public class Radio97917_PlaylistManager extends IntentService {
    /** Current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Currently or last loaded playlist */
    private static Playlist loadedPlaylist = null;

    /** If not null, contains current PlaylistLoader */
    private volatile Playlist.PlaylistLoader loader;

    /** If not null, contains current PlaylistExpander */
    private volatile Playlist.PlaylistExpander expander;

    /** If true, then the current loading or expanding operation is canceled */
    private volatile boolean cancelled;

    /** Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /**
     * Matches the start of every ACTION_* and BROADCAST_* string below, but not the EXTRA_* keys,
     * which begin with "com.ixlevan.usaflorida.PlaylistManager.extra." instead.
     */
    public static String actionPrefix() {return "com.ixlevan.usaflorida.Radio97917.PlaylistManager.";}

    /**
     * Intents sent to PlaylistManager
     */
    private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97917.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97917.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97917.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97917.PlaylistManager.action.CANCEL";

    /**
     * Extras sent in ACTION_LOAD intent
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra sent in ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND intents and in
     * several broadcasted intents. Holds the playlist filename.
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";

    /**
     * Extras sent in ACTION_EXPAND intent, holding string array resource ids.
     *  EXTRA_FILES_RES_ID
     *  EXTRA_TITLES_RES_ID
     *  EXTRA_DESCRIPTIONS_RES_ID
     *  EXTRA_TRACK_TYPES_RES_ID
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra sent in EXPAND intent aas a boolean that tells us whether
     * to save the playlist after expanding.
     *
     * If true, then the playlist will be saved to the name specified by the
     * EXTRA_FILENAME extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra sent in several broadcasted intents
     * Will hold a String naming the status as defined by
     * PlaylistStatus::name().
     */
    private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

    /**
     * Extra sent in several broadcasted intents
     * Will hold the playlist's identifier
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent broadcast after the playlist has been saved to file.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Intent broadcast after the playlist has been loaded from file.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Intent broadcast when something has gone wrong and an error
     * state has been reached.
     */
    private static final String BROADCAST_ERROR =
            "com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.ERROR";

    /**
     * Intent broadcast when expanded playlist has been made.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent broadcast in PlaylistManager.ACTION_LOAD when we can't find the playlist,
     * we can't load it or it is too old.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Returns true if PlaylistManager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than a service field, so it works from any context and
        // still reports the last status after the service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if PlaylistManager is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if PlaylistManager is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves the status stored in the shared preference file
     * If no STATUS value is found, then the return value will
     * be PlaylistStatus.UNKNOWN
     *
     * @param contextWrapper Context wrapper to use to get shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same file name and "STATUS" key as saveStatus.
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.ixlevan.usaflorida.Radio97917.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be the name of an existing PlaylistStatus constant; valueOf
            // throws IllegalArgumentException for any other text, so renaming a constant breaks
            // reading an older stored value.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the currently loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so the playlist outlives each service instance and is shared with every caller
        // in the process.
        Radio97917_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Returns the current loaded or expanded playlist.
     *
     * @return Returns <code>loadedPlaylist</code>.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Saves playlist to file and broadcasts progress intents.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the loader is assigned, because onDestroy leaves the loader
        // alone only while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field so that a cancel request in onStartCommand can reach a
        // running save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is set only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the persisted copy are updated together; broadcastError reads the field,
        // so a status must be set before an error is broadcast.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Saves status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.ixlevan.usaflorida.Radio97917.PlaylistManager", MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts intent with broadcast action BROADCAST_PLAYLIST_SAVED
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts intent with broadcast action BROADCAST_ERROR
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the reason for the error from this status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlistId are optional, so receivers must handle either one being absent.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Constructor
     */
    public Radio97917_PlaylistManager() {
        // IntentService names its single worker thread with this string; queued intents are
        // handled one at a time on that thread.
        super("Radio97917_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist from the specified filename,
     * supplying default values for all other fields.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97917_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. When this extra is absent,
        // ACTION_LOAD uses 86400000 ms instead (24 × 60 × 60 × 1000, one day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running expander is cancelled whatever the status is.
     */
    @Override
    public void onDestroy() {
        // Cancel unfinished loading or expanding; a running save is left alone
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles incoming intents
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so even an invalid request passes through
            // LOADING before becoming ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            /** Defaults to one day */
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;

            if (filename != null && !"".equals(filename)) {
                    // On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING; if the
                    // loader was cancelled, it is still LOADING.
                    playlist = loadPlaylist(filename, maxAgeMillis);

                // If neither this service, the loader nor the expander has been cancelled...
                if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    // A null playlist is reported as NOT_LOADED, and EXTRA_STATUS tells receivers
                    // whether it was stale, missing or unreadable.
                    if (playlist != null) {
                        // Broadcast intent saying loading is done
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting, so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            Radio97917_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A cancel that arrives after loading finished still discards the result, but
                    // AudioService was already told about it in loadPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding starts from the static loadedPlaylist, so a LOAD or setLoadedPlaylist must
            // come first; if it is null the result is ERROR_EXPANDING with no identifier.
            final Playlist unexpandedPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;

            if (unexpandedPlaylist != null) {
                playlistId = unexpandedPlaylist.id;

                // All four array ids must be supplied. A missing extra gives 0, and getStringArray
                // throws Resources.NotFoundException for that id.
                int filesArrayId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesArrayId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsArrayId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesArrayId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns off saving here; a null filename gets through and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The cancel flag is checked only once, before building; a later cancel is seen
                // through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expanded playlist keeps the source's identifier and metadata, so
                        // receivers can match it to the playlist they loaded.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null) {
                            String [] files =
                                    resources.getStringArray(filesArrayId);

                            String [] titles =
                                    resources.getStringArray(titlesArrayId);

                            String [] descriptions =
                                    resources.getStringArray(descriptionsArrayId);

                            String [] trackTypes =
                                    resources.getStringArray(trackTypesArrayId);

                            expander.description = unexpandedPlaylist.description;
                            expander.category = unexpandedPlaylist.category;
                            expander.author = unexpandedPlaylist.author;
                            expander.source = unexpandedPlaylist.source;

                            expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If no expander was built, expandedPlaylist stays null and this ends as
                // ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the unexpanded playlist, and is told before
                        // loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers see the expanded
                            // playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // If no playlist has been loaded yet, savePlaylist immediately changes this to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * See Service.onStartCommand.
     *
     * If "cancel" intent is received, then the <code>cancelled</code>
     * flag is set, the loader and expander are cancelled and the service is stopped.
     *
     * The "cancelled" flag is then checked by onHandleIntent
     * in order to cut its operations short.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach an operation
        // running on the worker thread; this is why those fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything that is still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Loads the playlist from file unless the loader was cancelled or failed.
     *
     * If maxAgeMillis is positive and the saved playlist is older than that,
     * the status becomes STALE and nothing is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before open, so the time spent opening the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled or failed loader returns null; a failed one sets ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                loadedPlaylist = null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: with a max age of 86400000 and a file saved 90000000 ms ago, the age is
                // over the limit and the result is STALE. A negative age (a timestamp in the
                // future) is also STALE. A max age of 0 or less skips the check.
                long playlistAge = now - loader.timestamp;
                if (maxAgeMillis > 0 &&
                    (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set and AudioService notified here, before the caller checks
                    // whether the load was cancelled.
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }

        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is reported as
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }
}
