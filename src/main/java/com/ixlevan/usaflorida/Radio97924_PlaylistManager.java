/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action, stores a successful result in the static currentPlaylist and notifies AudioService.
 * Every state change goes through setStatus, which keeps the volatile status field and a private
 * SharedPreferences entry in step, so readStatus and its is* helpers can query progress from any
 * context. A cancel intent is caught in onStartCommand on the main thread, where it marks the
 * loader or expander held in the shared volatile fields as cancelled and stops the service.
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

public class Radio97924_PlaylistManager extends IntentService {

    /**
     * Set only by a cancel intent and never cleared here, so once true it turns every later load
     * or expand handled by this service instance into a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last persisted status; broadcastError and the not-loaded broadcast read it,
     * and onDestroy checks it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save, so onStartCommand and onDestroy, which run on
     * the main thread, can mark it cancelled while the worker thread uses it; volatile makes each
     * replacement visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the latest expander for the same cross-thread cancellation as the loader field.
     */
    private volatile Playlist.PlaylistExpander expander;

    //-----------------------------------------------------------------------------

    // Playlist I/O Commands

    private static final String ACTION_LOAD_PLAYLIST = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_ALL = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.action.CANCEL";

    // Playlist broadcasts:

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.ERROR";

    // Intent extras:

    static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.ixlevan.usaflorida.Radio97924.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    //-----------------------------------------------------------------------------

    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast goes through it, so results stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    //-----------------------------------------------------------------------------
    // Static methods:
    //-----------------------------------------------------------------------------

    public static String getActionPrefix() {
        // Matches the start of the action and broadcast constants, but not the extras, which use a
        // shorter prefix.
        return "com.ixlevan.usaflorida.Radio97924.PlaylistManager.";
    }

    //-----------------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist p) {
        // Process-wide static; the load and expand handlers replace it just before broadcasting
        // their result.
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //-----------------------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the key has never been written, for example before the first job
        // runs.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREFERENCE)) {
            String statusName = settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
            // Stored values are enum names written by saveStatus, so valueOf maps them back to the
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext, Radio97924_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so loads started from this
        // intent accept a file of any age; without this extra, onHandleIntent would apply a
        // 24-hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //-----------------------------------------------------------------------------
    // Constructor:
    //-----------------------------------------------------------------------------

    public Radio97924_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Radio97924_PlaylistManager");
    }

    //-----------------------------------------------------------------------------
    // Private helper methods:
    //-----------------------------------------------------------------------------

    private void savePlaylist(Playlist playlist, String filename) {
        // Missing input fails fast with ERROR_SAVING; broadcastError leaves out the filename extra
        // when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The save loader replaces the loader field, so a cancel arriving during the save targets
        // it; onDestroy, however, leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(Radio97924_PlaylistManager.this, filename);
                // SAVED is stored before the broadcast so receivers that call readStatus see the
                // finished state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException e) {
                // An IOException falls through to the ERROR_SAVING report below instead of
                // returning.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, each with its own status. When
     * the loader reports failed, it returns null with ERROR_LOADING. When it reports cancelled, it
     * also returns null and leaves the status for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                long loadStartTime = System.currentTimeMillis();
                loader.load(Radio97924_PlaylistManager.this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long ageMillisecs = loadStartTime - loader.timestamp;
                    // Example: with the default maxAge of 86,400,000 ms and a timestamp 25 hours
                    // old, age is 90,000,000 ms, so the file is STALE; a timestamp in the future
                    // gives a negative age and is also STALE; maxAge 0 skips the test.
                    if (maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(Radio97924_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;

            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status; this catch must come before the
                // broader IOException one to take effect.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;

            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Memory is updated first, then preferences; commit writes synchronously, so once this returns
     * readStatus in other components sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this for the
        // broadcast to carry the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------
    // Superclass override methods:
    //-----------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {   // Let saves complete if possible.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by writing its state directly; onHandleIntent checks
                    // isCancelled after load returns and reports CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int before
                // widening to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hrs
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over whatever loadPlaylist returned, so even a
                    // successfully loaded playlist is discarded and FRESH is overwritten.
                    if (cancelled || (loader != null && loader.isCancelled())
                                  || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status, such as STALE, NOT_FOUND or ERROR_LOADING, lets
                            // receivers tell apart why no playlist arrived.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist the last load or expand stored; with none,
                // it ends with ERROR_EXPANDING and a broadcast carrying neither filename nor id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel received before this point ends the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    } else {
                        Resources resources;
                        if (basePlaylist != null && (resources = getResources()) != null) {
                            // The expander takes the base playlist's id and name; its author,
                            // category, description and source are copied onto the expander below
                            // before expanding.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                // The four arrays come from resource ids in the intent extras,
                                // which default to 0 when absent, and are passed to expand in the
                                // order files, titles, descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expander.description = basePlaylist.description;
                                expander.source = basePlaylist.source;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while expand runs is caught here, even when a playlist
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the base playlist, not the expanded one, and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the broadcast, so the
                        // status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is stored before savePlaylist checks its arguments, so a request that
                // then fails still reads SAVING briefly.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL_ALL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as the intent arrives, before it is queued, so it
            // reaches a job already running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL_ALL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy; the cancel intent is still
                // handed to super below and queued, where onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
