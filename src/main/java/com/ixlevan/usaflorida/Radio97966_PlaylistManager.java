/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every stage is recorded as a PlaylistStatus,
 * both in the status field and in SharedPreferences under PREF_NAME, so the static getStatus
 * helpers can poll it from elsewhere. The playlist most recently loaded or expanded is kept in the
 * static lastPlaylist. ACTION_EXPAND and ACTION_SAVE work on that stored playlist, so a successful
 * load or a setCurrentPlaylist call has to come first. ACTION_CANCEL is handled on the main thread
 * in onStartCommand, which raises a flag and cancels the loader or expander the worker is using.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists on a background thread.
 */
public class Radio97966_PlaylistManager extends IntentService {

    /**
     * The ACTION_ and BROADCAST_ constants below all begin with this string; the EXTRA_ keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaflorida.Radio97966.PlaylistManager.";
    }

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand
     * before the Intent reaches the queue.
     */
    public static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them.
     * ERROR always carries EXTRA_STATUS and adds a filename or playlist id only when one is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. If the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the PlaylistStatus name, for example "STALE", so receivers can tell why a request
     * ended.
     */
    public static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

    /**
     * SharedPreferences key under which setStatus stores the status name.
     */
    protected static final String STATUS = "STATUS";
    protected static final String PREF_NAME = "com.ixlevan.usaflorida.Radio97966.PlaylistManager";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before it is widened
     * to long.
     */
    protected static final long   DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Stored in fields so that onStartCommand and onDestroy, running on the main thread, can
     * cancel the instances the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request on the main thread and read by the worker. It stays true for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelRequested;
    /**
     * Obtained in onCreate, which runs before any onHandleIntent call. Every send method depends
     * on it.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Static, so it outlives a single service instance. It is replaced on each successful load or
     * expand, and read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;


    /**
     * static factory method for creating a load Intent using a filename.
     * The created Intent puts no limit on the age of the loaded Playlist.
     *
     * @param context  the Context from which this is called.
     * @param filename the name of the file from which to load the Playlist.
     * @return the created Intent.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // An explicit Intent aimed at this service. A max age of 0 skips the staleness check, so
        // any saved playlist is accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Reads the persisted status name and returns UNKNOWN when no entry exists. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets callers provide the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist lastPlaylist) {
        Radio97966_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * These predicates read the persisted value, so they report the last status written, even if
     * the service is no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = getStatus(context) == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return result;
    }

    public Radio97966_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio97966_PlaylistManager.class.getSimpleName());
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader holds the loader that writes the file, so it is only
        // marked cancelled when the status is not SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // An expander that is still running or pending is cancelled in every case.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the load starts, so anyone polling getStatus sees it
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation can arrive from the main thread while loadPlaylist blocks, so
                    // it is checked after loading returns. Any of the three signals takes
                    // precedence over a loaded playlist.
                    if (this.cancelRequested
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        // A null playlist means STALE, NOT_FOUND or ERROR_LOADING; loadPlaylist
                        // already set the status that the broadcast carries.
                        if (playlist != null) {
                            sendPlaylistLoaded(playlist, filename);
                        } else {
                            sendPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever lastPlaylist holds. With nothing stored, the request ends
                // at ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlist = Radio97966_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String sourcePlaylistID = playlist.id;
                    boolean saveAfterExpanding = false;
                    // The array ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for 0, so all four extras must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is chained only when the flag is true and the filename is not empty.
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts returns early, before any
                    // expander is created.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else {
                        Resources resources;

                        if (playlist != null
                                && (resources = getResources()) != null) {
                            // The expander takes its id and name from the source playlist and
                            // copies four metadata fields from it. expand() then combines the four
                            // resource arrays, and build() produces the new Playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.source = playlist.source;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander is checked first, so its outcome wins even when a
                    // playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sourcePlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the broadcast and
                        // lastPlaylist get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        sendPlaylistExpanded(expandedPlaylist);

                        // savePlaylist writes SAVING and then SAVED or ERROR_SAVING, so the status
                        // ends at one of those rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, sourcePlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves lastPlaylist. savePlaylist reports ERROR_SAVING if that is null or the
                // filename is missing.
                Playlist playlist = Radio97966_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this is here for documentation. It is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the data is fresh. In every other case it returns null. The status is then STALE,
     * ERROR_LOADING or NOT_FOUND, or it stays LOADING after a cancel, which the caller then
     * detects.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // The loader is stored in the field before load() starts, so a cancel on the main thread
        // can reach it mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured against the moment the
                // request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Don't do anything further if the loader was cancelled or
                // failed, or if the playlist has expired.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE. A timestamp in the
                    // future (age < 0) also counts as STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader goes into playlistLoader, which is why onDestroy leaves that field
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current status in the {@link #status} member and also
     * saves the value in the SharedPreferences, so it can be read
     * with {@link #getStatus(ContextWrapper)}.
     *
     * @param status the new status to be saved.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference is written, so sendError and
        // sendPlaylistNotLoaded, which read the field, carry the new value.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Saves the name of the given status in the SharedPreferences.
     *
     * @param key   a String representing the key of the shared preference entry.
     * @param value the value to be saved.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void sendPlaylistLoaded(Playlist loadedPlaylist,
                                    String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is updated before broadcasting, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            lastPlaylist = loadedPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source as the current one, so a later SAVE writes
            // the expanded version.
            lastPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so every caller calls setStatus first to give the broadcast
     * the right reason.
     */
    private void sendError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If the intent is ACTION_CANCEL, cancels the current
     * {@link #playlistLoader} and {@link #playlistExpander}, if any,
     * then stops self.
     *
     * @param intent  the Intent describing the new work to be done. May be null.
     * @param flags   Additional data about this start request. May be 0,
     *                {@link #START_FLAG_REDELIVERY}, or
     *                {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     *                start. Use with {@link #stopSelfResult(int)} and
     *                {@link #START_REDELIVER_INTENT}.
     * @return the result of the superclass implementation.
     * @see #ACTION_CANCEL
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the Intent arrives, so cancellation does not have to
        // wait behind the request the worker is processing.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping leads to onDestroy, which cancels any loader or expander that is still
            // running or pending.
            stopSelf();
        }

        // The cancel Intent is still passed on and queued, and it later reaches the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
