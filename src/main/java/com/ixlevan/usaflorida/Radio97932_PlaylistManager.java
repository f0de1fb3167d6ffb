/*
 * Loads, expands and saves playlists on an IntentService worker thread. Each phase is recorded as
 * a PlaylistStatus in private shared preferences, and each outcome is announced with a local
 * broadcast. The intent's action picks the path: load reads a file through
 * Playlist.PlaylistLoader, expand rebuilds the static current playlist from string-array resources
 * through Playlist.PlaylistExpander and may save the result, and save writes the current playlist
 * to a file. Cancel requests are taken in onStartCommand on the calling thread, which sets a
 * volatile flag and cancels any live loader or expander so the worker notices. The static
 * currentPlaylist is replaced after a successful load or expand, so expand and save depend on an
 * earlier load or on setCurrentPlaylist.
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

public class Radio97932_PlaylistManager extends IntentService {
    //// CONSTANTS
    //------------------------------------------------------------------
    private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97932.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions are matched in onHandleIntent and, for cancel, also in onStartCommand;
     * createLoadIntent builds ACTION_LOAD requests.
     */
    private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97932.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97932.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97932.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97932.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered in the
     * same process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are used both on request intents and on outgoing broadcasts; EXTRA_FILENAME, for
     * example, appears in both.
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours. It applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS;
     * createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    //// STATIC VARIABLES
    //------------------------------------------------------------------
    private static Playlist currentPlaylist;


    //// MEMBER VARIABLES
    //------------------------------------------------------------------
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by the load and save paths. It is volatile because onStartCommand and onDestroy run
     * on the main thread and touch it while onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * same instance takes the cancelled path.
     */
    private volatile boolean cancelled;


    //// CONSTRUCTORS
    //------------------------------------------------------------------
    public Radio97932_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio97932_PlaylistManager");
    }


    //// INTENTS
    //------------------------------------------------------------------
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. On the
     * cancelled path no status is set here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader was cancelled without failing, neither branch runs, no status is
                // written and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: startTime 10,000, timestamp 4,000 gives a fileAge of 6,000; with
                    // maxAgeMillis 5,000 the file is STALE and null is returned. A negative age,
                    // meaning the timestamp is ahead of the clock, is also treated as stale.
                    long fileAge = startTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the current status directly from the shared preferences as a convenience. <b>NOTE:</b>
     * Do not use this for base behavior control, instead handle and process the broadcast messages!
     *
     * @return the current status of the PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            // A missing key yields UNKNOWN. A stored string that is not an enum name makes valueOf
            // throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    public static String getActionPrefix() {
        // Matches the start of every action and broadcast string above; the extra keys do not
        // start with it.
        return "com.ixlevan.usaflorida.Radio97932.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Replaces the playlist that later expand and save requests act on.
        Radio97932_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    //// SAVE OPERATIONS
    //------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onDestroy and onStartCommand can reach it; onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;

                    // Status is persisted before the broadcast, so a receiver that calls
                    // readStatus sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is written first because broadcastError reads it when building its extras.
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        // writes to shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new value is on disk before setStatus
                // returns and later readStatus calls from other components see it.
                prefsEditor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status as the failure reason, so every caller in this class sets the
        // status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted value rather than an instance field, so they work with
        // no running service. They report whatever was stored last, even if no service is active.
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }


    @Override public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so the manager is set before the first
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override public void onDestroy() {
        // A pending or running loader is marked CANCELLED by writing its state directly, except
        // while saving, when it is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A running or pending expander is cancelled so the worker stops expanding after the
        // service is destroyed.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an invalid request still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 hours count as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of three signals selects the cancelled path: the flag, a cancelled loader,
                // or a cancelled expander, which may be left over from an earlier expand in this
                // instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason, for example STALE, NOT_FOUND or
                        // ERROR_LOADING as set in loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Overwrites whatever loadPlaylist stored, so a cancelled load always ends as
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the static playlist; if none was loaded or set, the request ends in
                // ERROR_EXPANDING with no filename or playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Missing ids arrive as 0 and are passed unchanged to getStringArray below, so
                    // callers supply all four array resources.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.path = playlist.folder;
                                expander.category = playlist.category;

                                // The four resource arrays are handed to the expander together,
                                // and the built result becomes the expanded playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // A cancel that arrived during expansion wins over any result, and
                    // currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expansion, and is called
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one only after the
                            // cancellation check has passed.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpand) {
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then decides success or failure from the
                // playlist and filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request. stopSelf then
            // leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Cancel intents are also passed on to the queue, so they later reach onHandleIntent,
        // where the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
