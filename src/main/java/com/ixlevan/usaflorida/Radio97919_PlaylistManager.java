/*
 * Runs playlist jobs as an IntentService: loading a playlist from a file, expanding the current
 * playlist from string-array resources, and saving it. Each job is started by an Intent whose
 * action picks a branch in onHandleIntent, and jobs run one at a time on the service's worker
 * thread. Each status change is kept in a volatile field and also written to private
 * SharedPreferences, so the static getStatus helpers can report progress without reaching the
 * service. Results go out as in-process broadcasts. A successful load or expansion replaces the
 * static current playlist, which a later expand or save then reads. Cancellation is handled on the
 * main thread by flagging the loader and expander that the worker is using.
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

public class Radio97919_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97919.PlaylistManager.";
    /**
     * Preferences file that holds the KEY_STATUS entry; getStatus and writeStatus must use this
     * same name or readers will see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97919.PlaylistManager";

    /**
     * Compared with equals against the incoming intent's action; an action matching none of these
     * does nothing in onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions are ACTION_PREFIX + this + an outcome, e.g. ACTION_PREFIX + "broadcast." +
     * "PLAYLIST_LOADED"; receivers must build the same string.
     */
    private static final String BROADCAST_ACTION_PREFIX = "broadcast.";
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String ERROR = "ERROR";

    // extras use a prefix without the station part
    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError also copies it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String KEY_STATUS = "STATUS";

    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * flag the object the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared in this class, so it stays true for the rest of this
     * service instance: later loads report CANCELLED_LOADING and later expands
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * LocalBroadcastManager delivers only within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; an expand or save reads whatever the last
     * load, expansion or setCurrentPlaylist call left here.
     */
    private static Playlist currentPlaylist;

    public Radio97919_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio97919_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97919_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, not the field, so it works from any component and keeps returning
     * the last written status after the service stops. The stored string must be a PlaylistStatus
     * name, which holds for everything writeStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * All three helpers go through getStatus, so they stay true after the service ends if the last
     * status written was one of the matched states.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio97919_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager is set before any broadcast
        // is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is never marked cancelled here. An expander is cancelled
        // whether it is still running or not yet started.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while a long load or expansion is still running on the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy and its own cancellation
                // pass.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is written before the filename check, so a null or empty filename goes
                // LOADING, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day default applies; createLoadIntent always
                // sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancelled loader is reported as cancelled. loadPlaylist skips parsing in that
                // case, so the playlist is null as well.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent bintent = new Intent();
                    bintent.setAction(ACTION_PREFIX + BROADCAST_ACTION_PREFIX + PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    if (filename != null && !"".equals(filename)) {
                        bintent.putExtra(EXTRA_FILENAME, filename);
                    }
                    broadcastManager.sendBroadcast(bintent);
                } else {
                    if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(ACTION_PREFIX + BROADCAST_ACTION_PREFIX + PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success, and the status stays
                        // at FRESH from loadPlaylist.
                        setCurrentPlaylist(playlist);
                        if (filename != null && !"".equals(filename)) {
                            bintent.putExtra(EXTRA_FILENAME, filename);
                        }
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four ids must name string arrays; a missing extra yields 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the flag says; filename null with
                    // the flag true gives true, and savePlaylist then records ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any expander is built, so an earlier cancel skips the
                    // resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.source = currentPlaylist.source;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                // Runs synchronously on the worker; a cancel arriving meanwhile is
                                // seen through expander.isCancelled below.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation wins even when a playlist was built, so a cancelled expansion
                    // never replaces the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the playlist expanded from, before setCurrentPlaylist swaps
                        // in the result.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_PREFIX + BROADCAST_ACTION_PREFIX + PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                        // A save here moves the status on from EXPANDED to SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: nothing to expand, so the error broadcast has neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then records the outcome, including
                // ERROR_SAVING when no playlist or filename is present.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Replaces any earlier loader, so cancel and onDestroy act on this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the timestamp is compared with the moment the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled but did not fail leaves the status at LOADING and
                // returns null; the caller then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and timestamp 3600000 ms before now,
                    // elapsed is 3600000 and the playlist is FRESH. A timestamp later than now
                    // gives a negative value and counts as STALE unless maxAgeMillis <= 0.
                    long ageMillis = now - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the loaded playlist before the caller broadcasts
                        // PLAYLIST_LOADED or sets the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Requires a playlist and a non-empty filename; otherwise ERROR_SAVING is recorded and
        // broadcast without touching the loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Status is SAVING before this loader is stored, so onDestroy leaves it alone while it
            // writes.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Reached only if save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it; the persisted copy is for
        // readers outside the service.
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Unlike broadcastError, an empty filename is left out here as well as a null one.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent bintent = new Intent();
        bintent.setAction(ACTION_PREFIX + BROADCAST_ACTION_PREFIX + PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if (filename != null && !"".equals(filename)) {
            bintent.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * Callers set the status first because EXTRA_STATUS copies the current field. Only null values
     * are dropped, so an empty filename is still sent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction(ACTION_PREFIX + BROADCAST_ACTION_PREFIX + ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { // include filename if it is not null
            bintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) { // include playlistID if it is not null
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bintent);
    }
}
