/*
 * Loads, saves and expands playlists on the IntentService worker thread. Each step's progress is
 * stored as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other
 * components can query it through the static helpers. Outcomes are reported as
 * LocalBroadcastManager broadcasts. A load stores its result in the static currentPlaylist, which
 * later SAVE and EXPAND intents operate on, so one of those needs a prior load or
 * setCurrentPlaylist call. Cancel intents are handled on the main thread in onStartCommand,
 * setting flags and cancelling helpers that the worker checks after each long step.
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
import java.util.concurrent.TimeUnit;

public class Radio97912_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is built from this prefix, which getActionPrefix exposes to
     * receivers.
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97912.PlaylistManager.";
    // Extras use a prefix without the station part.
    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";

    /**
     * Name of the private preferences file; the status is stored under STATUS_KEY as the enum
     * constant's name, and getStatus parses it back.
     */
    private static final String SHARED_PREFS = "com.ixlevan.usaflorida.Radio97912.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static so it outlives the service instance: IntentService stops itself once its queue
     * drains, but the playlist stays available to later intents and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only on the main thread by a cancel intent and never cleared in this class, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    public Radio97912_PlaylistManager() {
        super("Radio97912_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // This should not be done when the playlist manager is being destroyed after saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before persisting because broadcastError and onPlaylistNotLoaded read
        // it for their status extra.
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the status is on disk before setStatus returns
                // and static readers on other threads see it afterwards.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; otherwise it returns whatever status was last
     * persisted, which may be left over from an earlier run of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, which applies only when maxAgeMillis > 0; a
     * load intent without this extra defaults to one day, 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio97912_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                // A null or empty filename fails at once with ERROR_LOADING; broadcastError then
                // adds no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load so a cancel that arrives mid-load discards the result; an
                // expander left cancelled by an earlier expand on this instance also counts.
                if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    onPlaylistLoaded(loadedPlaylist, filename);
                } else {
                    onPlaylistNotLoaded(filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static currentPlaylist, not a playlist from the intent; when it is
                // null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = previousPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test, but
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // This only catches a cancel that arrived before the expander existed; later
                // cancels go through playlistExpander.cancel and are seen below.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs; it reuses the previous playlist's id and name.
                        playlistExpander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.source = previousPlaylist.source;
                            expander.description = previousPlaylist.description;
                            expander.category = previousPlaylist.category;
                            // The expanded playlist inherits source, description, category and author
                            // from the previous one.
                            expander.author = previousPlaylist.author;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked even when expand returned a playlist, so a cancelled expansion is never
                // published or saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The EXPANDED broadcast goes out before saving, so receivers see it first and
                    // then either SAVED or an error.
                    onPlaylistExpanded(expandedPlaylist, previousPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns a playlist only in the FRESH case. The time is taken before loading, and age is that
     * time minus the loader's timestamp. Example: with the one-day default and a file stamped two
     * days earlier, age is 172,800,000 > 86,400,000, so the status becomes STALE and null is
     * returned. A negative age, from a timestamp in the future, is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist= null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return loadedPlaylist;
        }
        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long ageMillis = now - playlistLoader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before the caller broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Invalid arguments and an IOException both fall through to the single ERROR_SAVING exit; only
     * a completed save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader with a saver; onDestroy skips cancelling the loader while
            // the status is SAVING, so this write is not cut off.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void onPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before the broadcast, so receivers calling
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void onPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void onPlaylistExpanded(Playlist expandedPlaylist, Playlist previousPlaylist) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is handed the previous playlist, not the expanded one; EXPANDED is set
        // before the broadcast goes out.
        AudioService.onPlaylistExpanded(previousPlaylist);
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field, so each caller sets the failure status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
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

    /**
     * Lets other components supply the playlist that SAVE and EXPAND use, without a load.
     */
    static void setCurrentPlaylist(Playlist cp) { currentPlaylist = cp; }
}
