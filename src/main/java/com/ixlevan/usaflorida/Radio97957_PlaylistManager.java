/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the loaded playlist with string-array resources, and saving it to a file.
 * Callers send intents through startService, and results come back as local broadcasts carrying a
 * file name, a playlist id or a status name. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static helpers can query progress from other components.
 * The current playlist lives in a static field, so expand and save act on whatever an earlier load
 * or expand left there. Cancel intents are intercepted in onStartCommand before queuing and flag
 * the running loader or expander.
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
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s
 * on a separate handler thread.
 */
public class Radio97957_PlaylistManager extends IntentService {
    /**
     * Action names begin with the value returned by getActionPrefix(); onHandleIntent compares
     * them with equals, so an intent with any other action is ignored.
     */
    private static final String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast is sent through LocalBroadcastManager, so only receivers registered in this
     * process get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.ERROR";

    /**
     * Added to every broadcast, so receivers whose filters list the default category still match.
     */
    private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

    private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or below turns off the age check in loadPlaylist, because the check only runs
     * when maxAgeMillisecs > 0.
     */
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read by ACTION_EXPAND; when true, the expanded playlist is saved to EXTRA_FILENAME
     * right after the expanded broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Preference key under which the current status is stored */
    private static final String STATUS = "STATUS";

    /** One day */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * The currently loaded or expanded {@link Playlist}.
     */
    private static Playlist loadedPlaylist;

    /**
     * The {@link Playlist.PlaylistLoader} used for the current load or save;
     * also used to cancel it
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The {@link Playlist.PlaylistExpander} used for the current expansion;
     * also used to cancel it
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only in onStartCommand; once true, every later load or expand handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio97957_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Radio97957_PlaylistManager");
    }

    /** Returns the prefix shared by this service's action and broadcast names */
    public static String getActionPrefix() {
        return "com.ixlevan.usaflorida.Radio97957.PlaylistManager.";
    }

    /**
     * Create an {@link Intent} that asks this service to load the
     * {@link Playlist} stored in the given file, whatever its age.
     *
     * @param context The {@link android.content.Context} that sends the {@link Intent}.
     * @param fileName The name of the file holding the {@link Playlist}.
     * @return An {@link Intent} that can be passed to
     *         {@link android.content.Context#startService(android.content.Intent)}.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service class; the 0L age makes loadPlaylist accept the
        // file whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97957_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the Playlist stored in the given file unless the file is older than maxAgeMillisecs
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // Stays null unless the file is read and fresh; STALE, NOT_FOUND, ERROR_LOADING and
        // cancellation all return null, and only the status field tells them apart.
        Playlist result = null;
        // Stored in the field before load() runs, so a cancel arriving in onStartCommand can mark
        // this loader while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time the read takes does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader was cancelled without failing, neither branch runs and the status
                // stays LOADING; onHandleIntent then detects the cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now = 1000 and timestamp = 400 gives fileAge = 600 ms. With the
                    // default limit of 86400000 ms (24 * 60 * 60 * 1000) that file is FRESH.
                    long fileAge = now - loader.timestamp;
                    // A file dated in the future or older than allowed is not used
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist only on a fresh load, not
                        // for stale or failed files.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the same preferences file that storeStatus writes, giving UNKNOWN when no status has
     * been stored yet; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.ixlevan.usaflorida.Radio97957.PlaylistManager", 0);
        if (prefs != null && prefs.contains(STATUS)) {
            final String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    // Handles the Intents received via {@link Context#startService(android.content.Intent)}.
    // ACTION_LOAD:   Intent extras - EXTRA_FILENAME: the name of the file holding the playlist
    //                              - EXTRA_MAX_PLAYLIST_AGE_MILLISECS: files older than this are
    //                                reported as {@link PlaylistStatus#STALE} (default: one day)
    //                Broadcasts PLAYLIST_LOADED (EXTRA_FILENAME, EXTRA_PLAYLIST_ID) when a Playlist
    //                was loaded, PLAYLIST_NOT_LOADED (EXTRA_STATUS, EXTRA_FILENAME) when none was,
    //                and ERROR when the file name is missing or the load was cancelled.
    // ACTION_EXPAND: Expands the loaded Playlist with the string arrays named by the *_RES_ID extras
    //                and broadcasts PLAYLIST_EXPANDED, optionally saving the result afterwards.
    // ACTION_SAVE:   Saves the loaded Playlist to the file named by EXTRA_FILENAME.
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored, as is any action not matched below.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole time the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit; createLoadIntent always supplies 0, which
                // disables the limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                Playlist newPlaylist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The error broadcast carries ERROR_LOADING; a null file name is left out of
                    // the extras.
                    broadcastError(fileName, null);
                }
                else {
                    newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Checked before the null test, so a cancelled load is reported as
                    // CANCELLED_LOADING and its playlist is discarded even when one was read; an
                    // expander left from an earlier expansion counts too.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (newPlaylist == null) {
                        // Nothing was loaded; report the status so the caller can react
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (newPlaylist != null) {
                            // Tell listeners a Playlist was loaded from this file
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(CATEGORY_DEFAULT);
                            // Remember the loaded Playlist
                            setLoadedPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion needs a playlist already held in the static field; without one the
                // service broadcasts ERROR_EXPANDING with neither file name nor id.
                final Playlist unexpandedPlaylist = getLoadedPlaylist();
                String unexpandedPlaylistId = null;
                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty file name gives false, but a missing (null) file name with
                    // the flag set gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean overwriteFile = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any expander is built; returning here leaves the loaded
                    // playlist unchanged.
                    if (cancelled) {
                        // CANCELING!
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel or onDestroy can stop it; the
                            // unexpanded playlist's id, name and metadata are carried over.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = unexpandedPlaylist.description;
                                expander.category = unexpandedPlaylist.category;
                                expander.author = unexpandedPlaylist.author;
                                expander.source = unexpandedPlaylist.source;
                                // The four arrays are passed in the same order as their extras;
                                // build() produces a new Playlist, leaving the unexpanded one as
                                // it was.
                                newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during expand() discards the result, so the static playlist
                    // still holds the unexpanded version.
                    if (expander != null && expander.isCancelled()) {
                        // Canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the unexpanded playlist, not the new one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        // Tell listeners the Playlist was expanded
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(CATEGORY_DEFAULT);
                            // Remember the expanded Playlist
                            setLoadedPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (overwriteFile) {
                            // Runs on the same worker thread after the broadcast, moving the
                            // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; with no playlist or no file name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Example: a null playlist with file name "list" broadcasts ERROR with EXTRA_FILENAME
        // "list" and status ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load; onDestroy skips cancelling it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is recorded only when save() returns normally; an IOException leads to
                    // ERROR_SAVING instead, and other exceptions propagate.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    // ACTION_CANCEL is handled here at once instead of being queued behind the running work
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the loader or expander while onHandleIntent is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Sets the loader state directly; loadPlaylist sees this through isCancelled()
                    // once load() returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Clean up
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on and queued; onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the stored preference equal, so readStatus in other components sees the
     * same value as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, this.status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaflorida.Radio97957.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the step that
                // follows broadcasts its result.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, which tells receivers whether a load, expand or
     * save failed or was cancelled; the file name and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after save() returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcastManager is set before
        // onHandleIntent or the broadcast helpers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load that is still pending or running (unless a save is in
     * progress) and an expansion that is still pending or running.
     */
    @Override
    public void onDestroy() {
        // A save is left to finish while the status is SAVING; otherwise a pending or running
        // loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static boolean isExpanding(ContextWrapper cw) {
        // Like the other static queries, reads the stored status rather than the field, so it
        // works from any ContextWrapper without a reference to the service.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // True while a load or an expansion has recorded its starting status and not yet recorded
        // an outcome.
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        // True while a save or an expansion is recorded; an expansion that saves afterwards passes
        // from EXPANDING through EXPANDED before it reaches SAVING.
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        // Shared by every caller in the process; holds the result of the last successful load or
        // expand.
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Called after a successful load or expand, before the matching broadcast is sent.
        Radio97957_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

}
