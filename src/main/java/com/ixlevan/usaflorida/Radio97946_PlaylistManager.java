/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request acts at once on the main thread in onStartCommand. Each step records a
 * PlaylistStatus in the status field and, through commit, in private SharedPreferences under
 * "STATUS", so static helpers such as isLoadingOrExpanding can read progress from any Context. The
 * current playlist lives in the static loadedPlaylist: a successful load or expand replaces it,
 * and expand and save read it, so either one with nothing loaded ends in an error status. Outcomes
 * go out as local broadcasts, and error broadcasts carry the status name.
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

public class Radio97946_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered with
     * that manager in this process see them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile; loader is replaced for each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel request and never cleared for this service instance; onHandleIntent checks
     * it after loading and before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives the service instance; a failed load or expand leaves the previous
     * playlist in place.
     */
    private static Playlist loadedPlaylist;

    public Radio97946_PlaylistManager() {
        super("Radio97946_PlaylistManager");
        // This UNKNOWN is held only in memory; the stored value does not change until setStatus
        // first runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio97946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sends 0, which turns off the age check in loadPlaylist, so loads started this way accept
        // a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader is neither cancelled nor failed and, if
     * maxAgeMillis > 0, the file is fresh enough; every other case returns null with the reason in
     * status, except a plain cancel, which sets nothing here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // now is read before load, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long fileAgeMillis = now - loader.timestamp;
                // Example: with maxAgeMillis 86,400,000 a file 2 hours old has age 7,200,000 and
                // passes; one 25 hours old, or one stamped after now so the age is negative, is
                // stale.
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    // The loaded playlist is not fresh enough.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Successfully loaded the playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException, of which it is a subclass, so
            // a missing file maps to NOT_FOUND rather than ERROR_LOADING.
            newStatus = PlaylistStatus.NOT_FOUND;
            setStatus(newStatus);
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(newStatus);
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return "com.ixlevan.usaflorida.Radio97946.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * err stays true unless save returns normally, so a null playlist, a null or empty filename
     * and an IOException all end as ERROR_SAVING plus an error broadcast carrying filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean err = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the expand path reaches this method with EXPANDED stored,
            // not SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    err = false;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (err) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns a getStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.ixlevan.usaflorida.Radio97946.PlaylistManager",
                Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    /**
     * status is read at send time, so callers set the failing status first; filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String result;

        SharedPreferences settings = cw.getSharedPreferences("com.ixlevan.usaflorida.Radio97946.PlaylistManager",
                Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            result = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(result);
        }

        return status;
    }

    /**
     * These helpers see only the last stored value: after an expand with save it moves through
     * EXPANDING, EXPANDED, SAVING, then SAVED or ERROR_SAVING.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; the service's onCreate runs before
        // onStartCommand and any onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left untouched, so destroying the service does
        // not mark the save cancelled; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so every outcome below replaces LOADING. The
                // exception is when the loader ends cancelled without throwing, which leaves
                // LOADING in place until the cancel check below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, 86,400,000 ms, applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);

                // A null or empty name reports ERROR_LOADING and returns before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so it wins even when loading
                // finished; expander may still hold a cancelled expander from an earlier EXPAND in
                // this instance, which also routes the load here.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                } else {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever loadedPlaylist holds now; with none, the error broadcast has
                // neither filename nor id.
                final Playlist playlist = loadedPlaylist;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id must name a string-array resource; 0 is what a missing extra reads as.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so the save is tried and savePlaylist
                // reports ERROR_SAVING; an empty filename skips the save with no error.
                boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // Checked once before expanding; a cancel that arrives during expand shows up
                // through expander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so onStartCommand and onDestroy
                        // can cancel it mid-run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.source = playlist.source;
                            expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Tested before the result, so an expander cancelled after producing a playlist
                // still reports CANCELLED_EXPANDING and loadedPlaylist keeps the unexpanded
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    // Expansion was interrupted.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // The expanded playlist was created.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A later SAVE or EXPAND works on the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get the expanded id
                    // before SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // There was an error creating the expanded playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored before filename and playlist are checked, so a save with nothing loaded
                // shows SAVING briefly before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = loadedPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // cancel takes effect while an earlier request is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first so work that has not yet created its loader or expander
                // also sees the cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any pending or running expander
                // again.
                stopSelf();
            }
        }

        // super still queues the CANCEL intent, which onHandleIntent passes over.
        return super.onStartCommand(intent, flags, startId);
    }
}
